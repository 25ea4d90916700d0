// Stand-in for the desugared-library class that the app's code calls (the served
// desugar_jdk_libs jar holds it under java.util, which a JVM refuses to load). It hands on to
// java.util.TimeZone.
package j$.util;

import java.util.TimeZone;

public final class DesugarTimeZone {
    private DesugarTimeZone() {
    }

    public static TimeZone getTimeZone(String id) {
        return TimeZone.getTimeZone(id);
    }
}
