/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.util;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClients;

public class HttpClientUtils {
    public static HttpClient wrapperHttpClient(int connectTimeout, int socketTimeout) {
        return HttpClients.custom().setDefaultRequestConfig(RequestConfig.custom()
                .setConnectTimeout(connectTimeout).setSocketTimeout(socketTimeout).build()).build();
    }
}
