/*
 * Groups the types used for store authentication: a credential supplying parameters, a callback
 * receiving success and a result, and the result itself.
 */
package com.belrelia.dtefmobile.sdk;

import com.belrelia.dtefmobile.CDTEFMobile;
import com.belrelia.dtefmobile.model.ParameterType;

import java.util.Map;

/**
 * Store authentication (a store query with the store's credential).
 */
public final class Auth {

    private Auth() {
    }

    public interface Credential {
        Map<String, String> getParameters();
    }

    public interface Callback {
        void onResult(boolean success, Result result);
    }

    public static final class Result {
        private final int resultCode;
        private final Map<String, String> parameters;

        /**
         * The result keeps the map that cdtefMobile.getParameters() returns at construction time.
         */
        public Result(CDTEFMobile cdtefMobile, int resultCode) {
            this.resultCode = resultCode;
            this.parameters = cdtefMobile.getParameters();
        }

        public int getResultCode() {
            return resultCode;
        }

        /**
         * Lookups use the parameter type's string value as key and give null when the engine left
         * no such entry.
         */
        public String getParameter(ParameterType parameterType) {
            return parameters.get(parameterType.getValue());
        }
    }
}
