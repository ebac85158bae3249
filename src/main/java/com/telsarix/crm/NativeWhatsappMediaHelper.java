/*
 * Turns the media references stored on chat messages into absolute URLs under the API client's
 * base URL, then uses them to show images with Glide, open media in another app, or label an
 * attachment. resolveMediaUrl is the shared first step of loadImage and openExternal. loadImage
 * then asks loadsWithoutSession whether the request needs the client's session cookie. Nothing is
 * kept between calls, so each method works only from its arguments.
 */
package com.telsarix.crm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NativeWhatsappMediaHelper {
    private NativeWhatsappMediaHelper() {
    }

    static String resolveMediaUrl(NativeWhatsappApiClient client, String url) {
        String raw = NativeWhatsappTextUtil.sanitize(url);
        if (raw.isEmpty()) {
            return "";
        }
        if (raw.startsWith("http://") || raw.startsWith("https://")) {
            // The second check stops a URL already under /public/wa-chat-media/ from getting the
            // prefix twice. replace rewrites every occurrence, not just the first.
            if (raw.contains("/wa-chat-media/") && !raw.contains("/public/wa-chat-media/")) {
                return raw.replace("/wa-chat-media/", "/public/wa-chat-media/");
            }
            return raw;
        }
        String base = client.getBaseUrl();
        if (raw.startsWith("/public/wa-chat-media/") || raw.startsWith("/storage/")) {
            return base + raw;
        }
        if (raw.startsWith("/wa-chat-media/")) {
            return base + "/public" + raw;
        }
        if (raw.startsWith("public/wa-chat-media/")) {
            return base + "/" + raw;
        }
        if (raw.startsWith("wa-chat-media/")) {
            return base + "/public/" + raw;
        }
        if (raw.startsWith("storage/")) {
            return base + "/" + raw;
        }
        // Attachment storage paths are mapped to the public media route using the tenant number
        // and the file name without its last extension. So
        // ".../saas/tenants/12/whatsapp-chat/attachments/abc.jpg" gives base +
        // "/public/wa-chat-media/12/abc". With no tenant segment the path falls through to the
        // generic join.
        if (raw.contains("whatsapp-chat/attachments/")) {
            int lastSlash = raw.lastIndexOf('/');
            if (lastSlash >= 0 && lastSlash < raw.length() - 1) {
                String fileName = raw.substring(lastSlash + 1);
                int dot = fileName.lastIndexOf('.');
                // dot > 0 keeps a name that starts with its only dot, such as ".jpg", whole rather
                // than cutting it to an empty string.
                String base64Name = dot > 0 ? fileName.substring(0, dot) : fileName;
                Matcher tenantMatcher = Pattern.compile("saas/tenants/(\\d+)/").matcher(raw);
                if (tenantMatcher.find()) {
                    return base + "/public/wa-chat-media/" + tenantMatcher.group(1) + "/" + base64Name;
                }
            }
        }
        // Leading slashes are stripped so the join never yields a double slash after the base.
        return base + "/" + raw.replaceAll("^/+", "");
    }

    static void loadImage(Context context, NativeWhatsappApiClient client, ImageView imageView, String url) {
        String resolved = resolveMediaUrl(client, url);
        // An unresolvable reference hides the view instead of leaving an old image in it.
        if (resolved.isEmpty()) {
            imageView.setVisibility(View.GONE);
            return;
        }
        try {
            if (loadsWithoutSession(client, resolved)) {
                Glide.with(context)
                        .load(resolved)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .centerCrop()
                        .into(imageView);
                return;
            }
            // Reached only for unsigned URLs under the API base, so the cookie header goes to that
            // host alone.
            String cookie = client.buildImageRequestCookie();
            GlideUrl glideUrl = new GlideUrl(
                    resolved,
                    new LazyHeaders.Builder()
                            .addHeader("Cookie", cookie)
                            .build()
            );
            Glide.with(context)
                    .load(glideUrl)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .centerCrop()
                    .into(imageView);
        } catch (Exception e) {
            // Only exceptions raised while building the request land here. The view is then
            // blanked and given a flat background colour.
            imageView.setImageDrawable(null);
            imageView.setBackgroundColor(Color.parseColor("#ECE5DD"));
        }
    }

    /**
     * Signed URLs need no session, and the session cookie goes only to the API base itself, never
     * to another host or scheme.
     */
    static boolean loadsWithoutSession(NativeWhatsappApiClient client, String url) {
        return isSignedMediaUrl(url) || !url.startsWith(client.getBaseUrl() + "/");
    }

    static boolean isSignedMediaUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        String lower = url.toLowerCase(Locale.US);
        // Both keys are matched case-insensitively as plain substrings anywhere in the URL, and
        // their values are not checked.
        return lower.contains("signature=") && lower.contains("expires=");
    }

    static void bindAttachmentTypeLabel(TextView textView, String attachmentType, String fileName) {
        // Matching ignores case, and a null type falls to the default branch. Document and unknown
        // types show the cleaned file name, or a generic word when it is empty.
        String type = attachmentType == null ? "" : attachmentType.toLowerCase(Locale.US);
        switch (type) {
            case "image":
            case "sticker":
                textView.setText("Photo");
                break;
            case "video":
                textView.setText("Video");
                break;
            case "audio":
                textView.setText("Voice message");
                break;
            case "document":
                textView.setText(NativeWhatsappTextUtil.sanitize(fileName).isEmpty()
                        ? "Document"
                        : NativeWhatsappTextUtil.sanitize(fileName));
                break;
            default:
                textView.setText(NativeWhatsappTextUtil.sanitize(fileName).isEmpty()
                        ? "Attachment"
                        : NativeWhatsappTextUtil.sanitize(fileName));
                break;
        }
    }

    static void openExternal(Context context, NativeWhatsappApiClient client, String url) {
        String resolved = resolveMediaUrl(client, url);
        if (resolved.isEmpty()) {
            return;
        }
        try {
            // The resolved URL goes to whichever app handles ACTION_VIEW, with no cookie attached.
            // Any failure, such as no app to take the intent, is silently dropped.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(resolved));
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}
