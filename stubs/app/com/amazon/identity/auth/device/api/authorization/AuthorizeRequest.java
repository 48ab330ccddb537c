/*
 * Builder gathers the context, scopes, grant type (ACCESS_TOKEN unless set) and PKCE challenge;
 * build copies the scope list, so later addScope calls leave built requests unchanged.
 */
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.api.workflow.RequestContext;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Login with Amazon (not served by any registry): what authorize asks for. */
public class AuthorizeRequest {
    public enum GrantType {
        ACCESS_TOKEN,
        AUTHORIZATION_CODE,
    }

    final RequestContext requestContext;
    final List<Scope> scopes;
    final GrantType grantType;
    final String codeChallenge;
    final String codeChallengeMethod;

    private AuthorizeRequest(Builder builder) {
        requestContext = builder.requestContext;
        scopes = new ArrayList<>(builder.scopes);
        grantType = builder.grantType;
        codeChallenge = builder.codeChallenge;
        codeChallengeMethod = builder.codeChallengeMethod;
    }

    public static class Builder {
        private final RequestContext requestContext;
        private final List<Scope> scopes = new ArrayList<>();
        private GrantType grantType = GrantType.ACCESS_TOKEN;
        private String codeChallenge;
        private String codeChallengeMethod;

        public Builder(RequestContext requestContext) {
            this.requestContext = requestContext;
        }

        public Builder addScope(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public Builder forGrantType(GrantType grantType) {
            this.grantType = grantType;
            return this;
        }

        public Builder withProofKeyParameters(String codeChallenge, String codeChallengeMethod) {
            this.codeChallenge = codeChallenge;
            this.codeChallengeMethod = codeChallengeMethod;
            return this;
        }

        public AuthorizeRequest build() {
            return new AuthorizeRequest(this);
        }
    }
}
