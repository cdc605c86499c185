package io.proton.common.object.tos.token;

import io.proton.common.util.HttpTool;
import io.proton.shaded.tos.okhttp3.Request;

/**
 * Asks the instance metadata service for a role's temporary credentials: a GET of the endpoint
 * followed by the role name, retried by HttpTool.
 */
public class AssumeTokenLoader implements Loader<String, AssumeToken> {
    private final String endpoint;
    private final int maxRetryTimes;

    public AssumeTokenLoader(String endpoint, int maxRetryTimes) {
        // Appends the slash only when it is missing: endpoint ".../roles" and role "r" give
        // ".../roles/r", never a double slash.
        this.endpoint = endpoint.endsWith("/") ? endpoint : endpoint + "/";
        this.maxRetryTimes = maxRetryTimes;
    }

    @Override
    public AssumeToken load(String roleName) {
        Request request = new Request.Builder().url(endpoint + roleName).get().build();
        return HttpTool.send(request, AssumeToken.class, maxRetryTimes);
    }
}
