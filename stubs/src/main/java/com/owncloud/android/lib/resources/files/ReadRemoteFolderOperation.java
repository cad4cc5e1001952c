// Stand-in for the ownCloud android-library, which no registry serves: lists and downloads over WebDAV
// on commons-httpclient 3.1, trusting the system CAs plus the certificates the user accepted.
package com.owncloud.android.lib.resources.files;

import android.net.Uri;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;

/** Lists a folder with a WebDAV PROPFIND of depth 1: the data is the folder itself, then its children, as RemoteFiles. */
public class ReadRemoteFolderOperation extends RemoteOperation {
    private static final String DAV = "DAV:";
    /**
     * Only these five properties are asked for, where the library's operation asks the server for
     * more (such as the etag and permissions), so each RemoteFile here carries just its path,
     * type, length and two times.
     */
    private static final String PROPFIND = "<?xml version=\"1.0\" encoding=\"utf-8\"?><d:propfind xmlns:d=\"DAV:\"><d:prop>"
            + "<d:resourcetype/><d:getcontenttype/><d:getcontentlength/><d:getlastmodified/><d:creationdate/></d:prop></d:propfind>";

    private final String remotePath;

    /** remotePath such as / or /photos/a/ */
    public ReadRemoteFolderOperation(String remotePath) {
        this.remotePath = remotePath;
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws Exception {
        PropFindMethod propfind = new PropFindMethod(client.getWebdavUri() + Uri.encode(remotePath, "/"));
        try {
            int status = client.executeMethod(propfind);
            if (status != 207) return new RemoteOperationResult(status, null);
            return new RemoteOperationResult(status, parse(propfind.getResponseBodyAsStream(), Uri.parse(client.getWebdavUri()).getPath()));
        } finally {
            propfind.releaseConnection();
        }
    }

    /** Reads the multistatus answer; hrefs are made relative to the WebDAV root. */
    private static List<Object> parse(InputStream multistatus, String webdavPath) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        NodeList responses = factory.newDocumentBuilder().parse(multistatus).getElementsByTagNameNS(DAV, "response");
        List<Object> files = new ArrayList<>();
        for (int i = 0; i < responses.getLength(); i++) {
            Element response = (Element) responses.item(i);
            String path = Uri.parse(text(response, "href")).getPath();
            String remotePath = path.startsWith(webdavPath) ? path.substring(webdavPath.length()) : path;
            boolean folder = response.getElementsByTagNameNS(DAV, "collection").getLength() > 0;
            if (!remotePath.endsWith("/") && (folder || remotePath.isEmpty())) remotePath += "/";
            String length = text(response, "getcontentlength");
            files.add(new RemoteFile(remotePath,
                    folder ? "DIR" : text(response, "getcontenttype"),
                    length.isEmpty() ? 0 : Long.parseLong(length),
                    time(text(response, "creationdate"), "yyyy-MM-dd'T'HH:mm:ss"),
                    time(text(response, "getlastmodified"), "EEE, dd MMM yyyy HH:mm:ss zzz")));
        }
        return files;
    }

    private static String text(Element response, String property) {
        NodeList nodes = response.getElementsByTagNameNS(DAV, property);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    /** The time in ms, 0 when absent or unreadable; a pattern without zone reads UTC. */
    private static long time(String value, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return value.isEmpty() ? 0 : format.parse(value).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static class PropFindMethod extends EntityEnclosingMethod {
        PropFindMethod(String uri) throws Exception {
            super(uri);
            setRequestHeader("Depth", "1");
            setRequestEntity(new StringRequestEntity(PROPFIND, "application/xml", "UTF-8"));
        }

        @Override
        public String getName() {
            return "PROPFIND";
        }
    }
}
