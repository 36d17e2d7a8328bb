/*
 * Picks a package to hand links to: the preferred one when it qualifies and is in packages (or
 * packages is null), otherwise the first qualifying entry, otherwise null. A package qualifies
 * unless it is null, empty, "android", this app's own, or ends with STAND_INS.
 */
package com.jaldario.app;

import java.util.List;

final class PlayLinkBrowser {
    private static final String SYSTEM = "android";
    private static final String STAND_INS = "frameworkpackagestubs";

    private PlayLinkBrowser() {
    }

    static String choose(String preferred, List<String> packages, String own) {
        if (isBrowser(preferred, own) && ((packages == null) || packages.contains(preferred))) {
            return preferred;
        }

        if (packages != null) {
            for (String candidate : packages) {
                if (isBrowser(candidate, own)) {
                    return candidate;
                }
            }
        }

        return null;
    }

    private static boolean isBrowser(String candidate, String own) {
        return (candidate != null) && !candidate.isEmpty() &&
                !candidate.equals(SYSTEM) && !candidate.equals(own) &&
                !candidate.endsWith(STAND_INS);
    }
}
