/*
 * Static helpers turn full URLs or bare paths into a "/path?query" form and classify them as tab
 * roots, trackable /app pages, or pages with a guessed parent. An instance keeps a bounded list of
 * visited paths whose last element is the current page. noteForward and syncObservedPath push to
 * the list or truncate it, and a tab root resets it to that root alone. consumeBackStep pops to
 * the previous entry, and falls back to guessFallbackParent when the list has no earlier entry for
 * the current path.
 */
package com.telsarix.crm;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Mirrors SPA route history so native back matches in-app navigation (not WebView history).
 */
final class NativeAppNavStack {
    /**
     * When the list exceeds this many entries, trimDepth drops the oldest ones first.
     */
    private static final int MAX_DEPTH = 48;

    private final List<String> paths = new ArrayList<>();

    /**
     * Compared against pathOnly, so a query string is ignored, but the match is case-sensitive.
     */
    private static final Set<String> TAB_ROOTS = new HashSet<>(
        Arrays.asList("/app/home", "/app/leads", "/app/clients", "/app/more")
    );

    static String normalizePath(String input) {
        if (input == null || input.trim().isEmpty()) {
            return "";
        }
        String path = input.trim();
        if (path.startsWith("http://") || path.startsWith("https://")) {
            try {
                Uri uri = Uri.parse(path);
                String p = uri.getPath();
                if (p == null || p.isEmpty()) {
                    return "/";
                }
                String query = uri.getQuery();
                if (query != null && !query.isEmpty()) {
                    return p + "?" + query;
                }
                return p;
            } catch (RuntimeException e) {
                return path;
            }
        }
        if (!path.startsWith("/")) {
            return "/" + path;
        }
        return path;
    }

    /**
     * For example, "/app/leads?id=3" gives "/app/leads".
     */
    static String pathOnly(String path) {
        String normalized = normalizePath(path);
        int queryStart = normalized.indexOf('?');
        return queryStart >= 0 ? normalized.substring(0, queryStart) : normalized;
    }

    static boolean isTabRoot(String path) {
        return TAB_ROOTS.contains(pathOnly(path));
    }

    /**
     * The test is case-insensitive and uses a prefix, so any lowercase path starting with "/app"
     * counts unless it is a login path.
     */
    static boolean isTrackableAppPath(String path) {
        String p = pathOnly(path).toLowerCase(Locale.US);
        if (p.isEmpty() || "/".equals(p)) {
            return false;
        }
        if (p.startsWith("/app/login") || "/login".equals(p)) {
            return false;
        }
        return p.startsWith("/app");
    }

    /**
     * Absolute http or https input is returned trimmed; anything else is normalized and prefixed
     * with a fixed origin.
     */
    static String toAbsoluteUrl(String pathOrUrl) {
        String trimmed = pathOrUrl == null ? "" : pathOrUrl.trim();
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return trimmed;
        }
        return "https://app.example" + normalizePath(trimmed);
    }

    /**
     * An empty path leaves the list empty.
     */
    void resetTo(String path) {
        paths.clear();
        String normalized = normalizePath(path);
        if (!normalized.isEmpty()) {
            paths.add(normalized);
        }
    }

    void seedIfEmpty(String path) {
        if (!paths.isEmpty()) {
            return;
        }
        resetTo(path);
    }

    /**
     * For example, with [/app/leads, /app/leads/5, /app/leads/5/edit], from /app/leads/5 and to
     * /app/leads/9, the list is cut back to from and then becomes [/app/leads, /app/leads/5,
     * /app/leads/9].
     */
    void noteForward(String fromPath, String toPath) {
        String from = normalizePath(fromPath);
        String to = normalizePath(toPath);
        // Empty targets, self-navigation and non-app targets leave the list untouched.
        if (to.isEmpty() || from.equals(to) || !isTrackableAppPath(to)) {
            return;
        }
        if (isTabRoot(to)) {
            resetTo(to);
            return;
        }
        // An empty list is seeded with the origin, so the first forward step already has a back
        // target.
        if (paths.isEmpty() && !from.isEmpty() && isTrackableAppPath(from)) {
            paths.add(from);
        } else if (!paths.isEmpty() && !paths.get(paths.size() - 1).equals(from)) {
            // If from is not tracked, it is appended, keeping the entry just before the new
            // target.
            if (!from.isEmpty() && isTrackableAppPath(from)) {
                int fromIndex = paths.lastIndexOf(from);
                if (fromIndex >= 0) {
                    paths.subList(fromIndex + 1, paths.size()).clear();
                } else {
                    paths.add(from);
                }
            }
        }
        // The target is not pushed again when it is already on top.
        if (paths.isEmpty() || !paths.get(paths.size() - 1).equals(to)) {
            paths.add(to);
        }
        trimDepth();
    }

    /**
     * Seeing a path that appears earlier in the list is treated as going back. For example, [A, B,
     * C] followed by observing A leaves [A].
     */
    void syncObservedPath(String path) {
        String normalized = normalizePath(path);
        if (normalized.isEmpty() || !isTrackableAppPath(normalized)) {
            return;
        }
        if (isTabRoot(normalized)) {
            resetTo(normalized);
            return;
        }
        if (paths.isEmpty()) {
            paths.add(normalized);
            trimDepth();
            return;
        }
        int existingIndex = paths.lastIndexOf(normalized);
        // When the path equals the last entry, it falls through to the final check and nothing
        // changes.
        if (existingIndex >= 0 && existingIndex < paths.size() - 1) {
            paths.subList(existingIndex + 1, paths.size()).clear();
            return;
        }
        String last = paths.get(paths.size() - 1);
        if (!last.equals(normalized)) {
            noteForward(last, normalized);
        }
    }

    /**
     * True only when the list holds at least two entries and the current path sits at an index
     * above 0. With [A, B], B gives true and A gives false.
     */
    boolean canGoBack(String currentPath) {
        String normalized = normalizePath(currentPath);
        if (paths.size() > 1) {
            int idx = paths.lastIndexOf(normalized);
            return idx > 0;
        }
        return false;
    }

    /**
     * For example, [A, B, C] with current C becomes [A, B] and returns B. An unknown current X on
     * [A, B] is appended first and then removed, so B is still returned.
     */
    String consumeBackStep(String currentPath) {
        String normalized = normalizePath(currentPath);
        if (paths.isEmpty()) {
            return guessFallbackParent(normalized);
        }
        int idx = paths.lastIndexOf(normalized);
        if (idx == -1) {
            paths.add(normalized);
            idx = paths.size() - 1;
        }
        // At index 0 the list is left as it is and the parent is guessed from the path.
        if (idx <= 0) {
            return guessFallbackParent(normalized);
        }
        paths.subList(idx, paths.size()).clear();
        return paths.get(paths.size() - 1);
    }

    /**
     * The order of checks matters: "/app/module/gym-x/12" matches the numeric rule first and gives
     * "/app/module/gym-x" rather than the gym hub. Other examples are "/app/hub/gym" giving
     * "/app/more" and "/app/aa-stock/7" giving "/app/aa-stock". Other /app pages go to
     * "/app/more", and non-app paths or tab roots give null.
     */
    static String guessFallbackParent(String path) {
        String p = pathOnly(path);
        if (p.isEmpty()) {
            return null;
        }
        if (isTabRoot(p)) {
            return null;
        }
        if (p.matches("/app/hub/[^/]+")) {
            return "/app/more";
        }
        if (p.matches("/app/module/[^/]+/\\d+")) {
            return p.substring(0, p.lastIndexOf('/'));
        }
        if (p.startsWith("/app/aa-") && p.matches(".+/\\d+")) {
            return p.substring(0, p.lastIndexOf('/'));
        }
        String hubFromList = hubForModuleListPath(p);
        if (hubFromList != null) {
            return hubFromList;
        }
        if (p.startsWith("/app/")) {
            return "/app/more";
        }
        return null;
    }

    /**
     * Maps module list prefixes to their hub; for example "/app/module/gym-plans" gives
     * "/app/hub/gym". Unknown prefixes give null.
     */
    private static String hubForModuleListPath(String p) {
        if (p.startsWith("/app/module/gym-") || p.startsWith("/app/module/gym/")) {
            return "/app/hub/gym";
        }
        if (p.startsWith("/app/module/travel-")) {
            return "/app/hub/travel";
        }
        if (p.startsWith("/app/module/ib-")) {
            return "/app/hub/insurance-broker";
        }
        if (p.startsWith("/app/module/re-") || p.startsWith("/app/module/real-estate")) {
            return "/app/hub/real-estate";
        }
        if (p.startsWith("/app/module/ca-")) {
            return "/app/hub/ca-firm";
        }
        if (p.startsWith("/app/module/aa-") || p.startsWith("/app/aa-")) {
            return "/app/hub/auto-agency";
        }
        if (p.startsWith("/app/module/edu-")) {
            return "/app/hub/education";
        }
        if (p.startsWith("/app/module/da-")) {
            return "/app/hub/ad-agency";
        }
        if (p.startsWith("/app/module/whatsapp")) {
            return "/app/hub/whatsapp";
        }
        return null;
    }

    /**
     * Back is offered on trackable /app pages other than the four tab roots.
     */
    static boolean shouldOfferNativeBack(String path) {
        String p = pathOnly(path);
        if (!isTrackableAppPath(p)) {
            return false;
        }
        return !isTabRoot(p);
    }

    private void trimDepth() {
        while (paths.size() > MAX_DEPTH) {
            paths.remove(0);
        }
    }
}
