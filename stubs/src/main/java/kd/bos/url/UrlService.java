// Stand-in for the business platform: URLs of the file server, here a local one.
package kd.bos.url;

public class UrlService {

    private static final String IMAGE_SERVER = "http://localhost/image";

    public static String getImageFullUrl(String path) {
        return IMAGE_SERVER + (path.startsWith("/") ? path : "/" + path);
    }
}
