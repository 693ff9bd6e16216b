/*
 * Combines ResponseListener and Checkable into the single type that RequestManager's download and
 * upload tasks implement.
 */
package com.cydedex.result;

public interface FileTaskListener extends ResponseListener, Checkable {
}
