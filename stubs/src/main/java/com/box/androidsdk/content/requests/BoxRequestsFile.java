// Stand-in for the Box Android SDK (com.box.androidsdk), which no registry serves: the members the app calls, doing
// their work over HTTPS with Box's API 2.0 (here the replacement standin.box). Box's sign-in screen is not rebuilt.
package com.box.androidsdk.content.requests;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.box.androidsdk.content.models.BoxDownload;
import com.box.androidsdk.content.models.BoxSession;

public class BoxRequestsFile {
    /** GET /files/ID/content, which redirects to the bytes: saved in the target directory under the name the answer gives. */
    public static class DownloadFile extends BoxRequest<BoxDownload> {
        private static final Pattern FILENAME = Pattern.compile("filename\\*=UTF-8''([^;]+)");
        private final File target;
        private final String fileId;

        public DownloadFile(BoxSession session, File target, String fileId) {
            super(session, API + "/files/" + fileId + "/content");
            this.target = target;
            this.fileId = fileId;
        }

        @Override
        protected BoxDownload read(HttpURLConnection connection) throws IOException {
            Matcher name = FILENAME.matcher(String.valueOf(connection.getHeaderField("Content-Disposition")));
            File file = target.isDirectory() ? new File(target, name.find() ? new File(URLDecoder.decode(name.group(1), StandardCharsets.UTF_8)).getName() : fileId) : target;
            return save(connection, file);
        }
    }

    /** GET /files/ID/thumbnail.jpg with the sizes set: saved in the target file. */
    public static class DownloadThumbnail extends BoxRequest<BoxDownload> {
        public enum Format { JPG }

        private final File target;

        public DownloadThumbnail(BoxSession session, File target, String fileId) {
            super(session, API + "/files/" + fileId + "/thumbnail.jpg");
            this.target = target;
        }

        public DownloadThumbnail setFormat(Format format) {
            url = url.substring(0, url.lastIndexOf('.') + 1) + format.name().toLowerCase(Locale.ROOT);
            return this;
        }

        public DownloadThumbnail setMinWidth(int width) { return size("min_width", width); }
        public DownloadThumbnail setMinHeight(int height) { return size("min_height", height); }
        public DownloadThumbnail setMaxWidth(int width) { return size("max_width", width); }
        public DownloadThumbnail setMaxHeight(int height) { return size("max_height", height); }

        private DownloadThumbnail size(String name, int value) {
            query.put(name, String.valueOf(value));
            return this;
        }

        @Override
        protected BoxDownload read(HttpURLConnection connection) throws IOException {
            return save(connection, target);
        }
    }

    private static BoxDownload save(HttpURLConnection connection, File file) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return new BoxDownload(file);
    }
}
