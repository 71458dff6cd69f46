/*
 * Wraps a scribe OAuthService built from the consumer key and secret and the two endpoint URLs;
 * Service creates one per request chain and calls sign for each request, while the login trades a
 * verifier through getAccessToken.
 */
package com.galteren.android.core.server;

import org.apache.http.auth.AuthenticationException;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * The app's OAuth 1.0a consumer: signs requests with the consumer and, when given, the access
 * token. The login's verifier is exchanged without a request token, since the login form itself
 * stands in for the authorization step. Service retries rejected calls once after re-authenticating.
 */
public class OAuthRetryService {

    private final OAuthService service;

    OAuthRetryService(String consumerKey, String consumerSecret, final String accessTokenUrl, final String requestTokenUrl) {
        // An anonymous DefaultApi10a returns the URLs captured from the constructor.
        DefaultApi10a api = new DefaultApi10a() {
            @Override
            public String getRequestTokenEndpoint() {
                return requestTokenUrl;
            }

            @Override
            public String getAccessTokenEndpoint() {
                return accessTokenUrl;
            }

            @Override
            public String getAuthorizationUrl(Token requestToken) {
                return null;
            }
        };
        service = new ServiceBuilder().provider(api).apiKey(consumerKey).apiSecret(consumerSecret).build();
    }

    public Token getAccessToken(Verifier verifier) throws AuthenticationException {
        try {
            return service.getAccessToken(new Token("", ""), verifier);
        } catch (OAuthException e) {
            // Scribe's OAuthException becomes AuthenticationException with the same message, so
            // callers handle one checked type.
            throw new AuthenticationException(e.getMessage());
        }
    }

    /**
     * Signs with the access token, or with the consumer alone when the token is null.
     */
    void sign(Token accessToken, OAuthRequest request) {
        // Service calls this once for each attempt, the retry after re-authentication included,
        // and passes whatever token is stored at that moment.
        service.signRequest(accessToken == null ? new Token("", "") : accessToken, request);
    }
}
