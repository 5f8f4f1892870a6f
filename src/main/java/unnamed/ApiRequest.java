/*
 * Bundles what one API request needs into an immutable value. A caller fills ApiRequest.Builder
 * with setters in any order and calls build, which copies the builder's five fields into the final
 * fields of a new ApiRequest. The getters hand back the same references that were set, and nothing
 * is checked, so a field never set stays null.
 */
package unnamed;

/**
 * One request: the call with the context, URL, listener and auth to send it with.
 */
public class ApiRequest {
    private final ApiContext context;
    private final ApiCall call;
    private final String url;
    private final RequestListener listener;
    private final AuthInfo auth;

    /**
     * Reads the builder once, so later builder changes never reach this request.
     */
    private ApiRequest(Builder builder) {
        this.context = builder.context;
        this.call = builder.call;
        this.url = builder.url;
        this.listener = builder.listener;
        this.auth = builder.auth;
    }

    public static Builder builder() {
        return new Builder();
    }

    public ApiContext getContext() {
        return context;
    }

    public ApiCall getCall() {
        return call;
    }

    public String getUrl() {
        return url;
    }

    public RequestListener getListener() {
        return listener;
    }

    public AuthInfo getAuth() {
        return auth;
    }

    public static class Builder {
        private ApiContext context;
        private ApiCall call;
        private String url;
        private RequestListener listener;
        private AuthInfo auth;

        public Builder context(ApiContext context) {
            this.context = context;
            return this;
        }

        public Builder call(ApiCall call) {
            this.call = call;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder listener(RequestListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder auth(AuthInfo auth) {
            this.auth = auth;
            return this;
        }

        /**
         * Each call makes a separate request, so one builder can yield several with the values
         * current at that moment.
         */
        public ApiRequest build() {
            return new ApiRequest(this);
        }
    }
}
