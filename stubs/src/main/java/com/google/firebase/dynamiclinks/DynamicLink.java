/* Stand-in for Firebase Dynamic Links (Firebase is not served): a link and its builder. */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.firebase.FirebaseApp;

/**
 * Builds the link locally with no call to a server: getUri gives the domain prefix with the deep
 * link in the query parameter link, the Android package in apn and the iOS bundle id in ibi.
 */
public class DynamicLink {
    private final Uri uri;

    private DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters android;
        private IosParameters ios;

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String prefix) {
            this.domainUriPrefix = prefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            this.android = parameters;
            return this;
        }

        public Builder setIosParameters(IosParameters parameters) {
            this.ios = parameters;
            return this;
        }

        public DynamicLink buildDynamicLink() {
            if (link == null || domainUriPrefix == null) throw new IllegalArgumentException("A link and a domain prefix are needed");
            Uri.Builder uri = Uri.parse(domainUriPrefix).buildUpon().appendQueryParameter("link", link.toString());
            if (android != null) uri.appendQueryParameter("apn", android.packageName);
            if (ios != null) uri.appendQueryParameter("ibi", ios.bundleId);
            return new DynamicLink(uri.build());
        }
    }

    public static class AndroidParameters {
        final String packageName;

        private AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        public static class Builder {
            public AndroidParameters build() {
                return new AndroidParameters(FirebaseApp.getInstance().getApplicationContext().getPackageName());
            }
        }
    }

    public static class IosParameters {
        final String bundleId;

        private IosParameters(String bundleId) {
            this.bundleId = bundleId;
        }

        public static class Builder {
            private final String bundleId;

            public Builder(String bundleId) {
                this.bundleId = bundleId;
            }

            public IosParameters build() {
                return new IosParameters(bundleId);
            }
        }
    }
}
