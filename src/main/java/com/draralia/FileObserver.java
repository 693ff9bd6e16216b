/*
 * Callback interface reporting a result code, total and downloaded counts, and a read count.
 */
package com.draralia;

public interface FileObserver
{
    public void OnResult( int result );

    public void OnFileDownload( int total, int downloaded );

    public void OnFileReaded( int readed );
}
