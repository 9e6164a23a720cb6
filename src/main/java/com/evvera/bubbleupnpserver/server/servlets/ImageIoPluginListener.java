/*
 * Ties ImageIO plugin registration to the web application's lifecycle. On start it rescans the
 * class path so that providers bundled with the application are registered. On shutdown it walks
 * every category of the global registry and deregisters each provider whose class was loaded by
 * the current context class loader, leaving providers from other loaders in place.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ServiceRegistry;

public final class ImageIoPluginListener implements javax.servlet.ServletContextListener {
    @Override
    public void contextInitialized(javax.servlet.ServletContextEvent sce) {
        ImageIO.scanForPlugins();
    }

    @Override
    public void contextDestroyed(javax.servlet.ServletContextEvent sce) {
        IIORegistry registry = IIORegistry.getDefaultInstance();

        ClassLoaderFilter filter = new ClassLoaderFilter(Thread.currentThread().getContextClassLoader());

        Iterator<Class<?>> classIter = registry.getCategories();
        while (classIter.hasNext()) {
            Class<?> cl = classIter.next();
            Iterator<?> serviceIter = registry.getServiceProviders(cl, filter, false);
            // Providers are copied to a list first so that deregistering does not modify the
            // registry while its iterator is still in use.
            List<Object> entries = new ArrayList<Object>();
            while (serviceIter.hasNext()) {
                entries.add(serviceIter.next());
            }
            for (Object entry : entries) {
                registry.deregisterServiceProvider(entry);
                sce.getServletContext().log(String.format("Unregistered locally installed provider class: %s", entry.getClass()));
            }
        }
    }

    /**
     * Matches by class loader identity, so providers loaded by any other loader, including parent
     * loaders, are never deregistered.
     */
    static class ClassLoaderFilter implements javax.imageio.spi.ServiceRegistry.Filter {
        private final ClassLoader loader;

        public ClassLoaderFilter(ClassLoader loader) {
            this.loader = loader;
        }

        @Override
        public boolean filter(Object provider) {
            return provider.getClass().getClassLoader() == loader;
        }
    }
}
