/*
 * Registers a GraalVM native-image feature whose afterRegistration hook marks the org.bouncycastle
 * packages for build-time class initialization and adds the Bouncy Castle JCE provider to the
 * security providers.
 */
package com.evvera.bubbleupnpserver.server;

import com.oracle.svm.core.annotate.AutomaticFeature;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.nativeimage.hosted.RuntimeClassInitialization;

@AutomaticFeature
public class BouncyCastleFeature implements Feature {

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        RuntimeClassInitialization.initializeAtBuildTime("org.bouncycastle");
        Security.addProvider(new BouncyCastleProvider());
    }
}
