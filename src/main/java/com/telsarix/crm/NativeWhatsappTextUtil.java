/*
 * Cleans text arriving from the web and API layers and infers attachment kinds from placeholder
 * bodies or file names. sanitize is the common base: it maps null, blank, "null" and "undefined"
 * to "", so callers can test with isEmpty alone. The other helpers all build on it.
 */
package com.telsarix.crm;

import java.util.Locale;

final class NativeWhatsappTextUtil {
    private NativeWhatsappTextUtil() {
    }

    static String sanitize(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        // The placeholder words match in any case, so "NULL" also becomes empty.
        if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed) || "undefined".equalsIgnoreCase(trimmed)) {
            return "";
        }
        return trimmed;
    }

    static boolean shouldHideAttachmentBody(String body, String caption, String attachmentType, String fallbackBody) {
        String normalizedBody = sanitize(body);
        // The body is never hidden unless both body and caption have text. After that, any media
        // type hides it at once. Other types hide it only when it equals the fallback or the
        // trimmed caption, or is a bracketed placeholder such as "[Photo]".
        if (normalizedBody.isEmpty() || caption == null || caption.trim().isEmpty()) {
            return false;
        }

        String type = attachmentType == null ? "" : attachmentType.toLowerCase(Locale.US);
        if ("audio".equals(type) || "video".equals(type) || "document".equals(type)) {
            return true;
        }
        if ("image".equals(type) || "sticker".equals(type)) {
            return true;
        }

        String normalizedFallback = sanitize(fallbackBody);
        if (!normalizedFallback.isEmpty() && normalizedBody.equals(normalizedFallback)) {
            return true;
        }

        if (normalizedBody.equals(caption.trim())) {
            return true;
        }

        return normalizedBody.matches("^\\[(Image|Video|Document|Voice message|Sticker|Attachment|Photo)\\]$");
    }

    static String inferAttachmentTypeFromBody(String body) {
        String normalized = sanitize(body);
        if (normalized.equals("[Image]") || normalized.equals("[Photo]")) {
            return "image";
        }
        if (normalized.equals("[Video]")) {
            return "video";
        }
        if (normalized.equals("[Voice message]")) {
            return "audio";
        }
        if (normalized.equals("[Document]")) {
            return "document";
        }
        if (normalized.equals("[Sticker]")) {
            return "sticker";
        }
        if (normalized.equals("[Attachment]")) {
            // A generic "[Attachment]" placeholder is treated as a document.
            return "document";
        }
        return "";
    }

    static String inferAttachmentTypeFromFileName(String fileName) {
        String name = sanitize(fileName).toLowerCase(Locale.US);
        if (name.isEmpty()) {
            return "";
        }
        if (name.matches(".*\\.(jpg|jpeg|png|webp|gif)$")) {
            return "image";
        }
        if (name.matches(".*\\.(mp4|mov|avi|mkv|3gp)$")) {
            return "video";
        }
        // Any name containing "voice" counts as audio, and this test runs before the document
        // extensions, so "voice-notes.pdf" gives "audio". Note that ".webm" is classed as audio
        // here.
        if (name.matches(".*\\.(m4a|aac|ogg|opus|mp3|amr|webm)$") || name.contains("voice")) {
            return "audio";
        }
        if (name.matches(".*\\.(pdf|doc|docx|xls|xlsx|ppt|pptx|txt|csv|zip)$")) {
            return "document";
        }
        return "";
    }

    static String displayBody(String body) {
        return sanitize(body);
    }
}
