// Stand-in for the host application's API: no OSGi framework runs here, so bundles come from jars on the class path.
package org.eclipse.core.runtime;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

import com.influxdb.client.InfluxDBClientFactory;

public class Platform {

    /**
     * The host installs the InfluxDB client jar as this bundle.
     */
    private static final String INFLUXDB_DRIVER_BUNDLE = "org.jkiss.bundle.influxdb";

    /**
     * Answers for the InfluxDB driver bundle with the name and version from the client jar's
     * manifest; any other name gives null. Only the bundle's headers and version can be asked.
     */
    public static Bundle getBundle(String symbolicName) {
        if (!INFLUXDB_DRIVER_BUNDLE.equals(symbolicName)) {
            return null;
        }
        Attributes manifest;
        try (JarFile jar = new JarFile(Path.of(InfluxDBClientFactory.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toFile())) {
            manifest = jar.getManifest().getMainAttributes();
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Can't read the manifest of bundle '" + symbolicName + "'", e);
        }
        Dictionary<String, String> headers = new Hashtable<>();
        // A real bundle gives its manifest's Bundle-Name; here it is the jar's
        // Implementation-Title, the only header.
        headers.put("Bundle-Name", manifest.getValue(Attributes.Name.IMPLEMENTATION_TITLE));
        Version version = Version.parseVersion(manifest.getValue(Attributes.Name.IMPLEMENTATION_VERSION));
        return (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] {Bundle.class}, (proxy, method, args) ->
            switch (method.getName()) {
                case "getHeaders" -> headers;
                case "getVersion" -> version;
                default -> throw new UnsupportedOperationException(method.getName());
            });
    }
}
