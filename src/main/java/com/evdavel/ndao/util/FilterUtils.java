/*
 * Decides which reflected fields take part in processing. A field passes when it is non-static and
 * not named this$0 or shadow$_monitor_; the annotation variant also rejects fields that
 * AnnotationUtils marks as excluded for the given type.
 */
package com.evdavel.ndao.util;

import com.obvelix.nson.util.AnnotationUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class FilterUtils {

    /**
     * 这里进行注解的排除工作
     */
    public static boolean excluderAnnotationFilter(final Field field, final int type) {
        // The && chain short-circuits, so AnnotationUtils is consulted last and only for fields
        // that already passed the static and name checks.
        return !Modifier.isStatic(field.getModifiers()) && isNotShadowField(field)
                && !AnnotationUtils.isExcluderAnnotation(field, type);
    }

    private static boolean isNotShadowField(final Field f) {
        return !f.getName().equals("this$0") && !f.getName().equals("shadow$_monitor_");
    }

    public static boolean isNotStaticOrShadow(final Field f) {
        return !Modifier.isStatic(f.getModifiers()) && isNotShadowField(f);
    }
}
