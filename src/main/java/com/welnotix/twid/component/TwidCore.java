/*
 * Keeps one process-wide component in a static field. setUp wraps the Context in an AppModule,
 * builds the component with default instances of the other four modules, passes its cert service
 * and naming provider to the static parsers, and loads the error messages. A later call only logs
 * a warning and keeps the first component and Context. Every method is static synchronized on the
 * class, so concurrent setUp calls cannot both build a component.
 */
package com.welnotix.twid.component;

import android.content.Context;

import com.welnotix.twid.cert.AuthModule;
import com.welnotix.twid.client.TwidError;
import com.welnotix.twid.client.TwidModule;
import com.welnotix.twid.client.WebClientError;
import com.welnotix.twid.store.DomainModule;
import com.welnotix.twid.keys.CertModule;
import com.welnotix.twid.keys.CertParser;
import com.welnotix.twid.keys.KeySetParser;

import dagger.internal.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwidCore {
    public static final Logger logger = LoggerFactory.getLogger(TwidCore.class);

    public static TwidComponentApi component;

    /**
     * Returns null until setUp or initialize has run.
     */
    public static synchronized TwidComponentApi getComponent() {
        return component;
    }

    public static synchronized TwidComponentApi createComponent(AppModule module) {
        logger.info("initiate twid core component");
        // The builder is new, so each null check below is true and every optional module is a
        // default instance.
        TwidComponent.Builder builder = new TwidComponent.Builder((byte) 0);
        // A null module fails here with a NullPointerException, before checkBuilderRequirement
        // tests the same field.
        builder.appModule = Preconditions.checkNotNull(module);
        Preconditions.checkBuilderRequirement(builder.appModule, AppModule.class);
        if (builder.configModule == null) {
            builder.configModule = new CertModule();
        }
        if (builder.domainModule == null) {
            builder.domainModule = new DomainModule();
        }
        if (builder.authModule == null) {
            builder.authModule = new AuthModule();
        }
        if (builder.clientModule == null) {
            builder.clientModule = new TwidModule();
        }
        return new TwidComponent(builder.appModule, builder.configModule, builder.domainModule,
                builder.authModule, builder.clientModule, (byte) 0);
    }

    public static synchronized void initialize(Context context) {
        setUp(context);
    }

    public synchronized static void setUp(Context context) {
        if (component != null) {
            logger.warn("already initialized");
            return;
        }
        AppModule module = new AppModule(context);
        // The field must be set before the parser calls, since they read from it. A failure in the
        // steps that follow leaves the component set, so a retry only logs the warning.
        component = createComponent(module);
        CertParser.init(component.getCertService());
        KeySetParser.namingProvider = component.getNamingProvider();
        logger.info("setup static component with current locale");
        TwidError.loadMessages(context);
        WebClientError.loadMessages(context);
    }

}
