package net.garbenia.servlet;

import java.net.URI;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import net.garbenia.jade.Component;

import org.jspecify.annotations.Nullable;

/**
 * Reference-counted in-memory store of class-path resources. Entries are keyed by URI and looked
 * up by public path. Both maps change together, so every access is synchronized.
 */
final class ResourceManager {
    private final String resourcePath;
    private final Map<URI, Resource> resourceUriMap = new TreeMap<>();
    private final Map<String, URI> publicPathMap = new TreeMap<>();

    ResourceManager(
            String resourcePath
    ) {
        this.resourcePath = resourcePath;
    }

    /**
     * Null when the path is unknown or its resource has been unloaded.
     */
    synchronized @Nullable Resource getResource(String publicPath) {
        var uri = publicPathMap.get(publicPath);
        if (uri == null) return null;

        return resourceUriMap.get(uri);
    }

    /**
     * Register a reference to a resource. If there are no other references, the resource is loaded and stored in
     * memory under a public path derived from its hash.
     */
    synchronized @Nullable String register(
            Component<?> component,
            String resourceName,
            String contentType
    ) {
        var uri = ClassExt.getResourceAsUri(component.getClass(), resourceName);
        // No such resource for the component's class: nothing is loaded or counted.
        if (uri == null) return null;

        // Only the first registration reads the bytes and computes the path. Later ones only raise
        // the count.
        if (!resourceUriMap.containsKey(uri)) {
            byte[] data = URIExt.readAllBytesUnchecked(uri);
            String publicPath = getPublicPathFor(uri, data, contentType);

            var resourceInfo = new Resource(
                    data,
                    publicPath,
                    contentType
            );
            resourceUriMap.put(uri, resourceInfo);
            publicPathMap.put(resourceInfo.publicUrl, uri);
        }

        var info = resourceUriMap.get(uri);
        info.refcount++;

        return info.publicUrl;
    }

    /**
     * Drops a reference to a resource. If there are no more references to the resource, the resource is unloaded from
     * memory.
     */
    synchronized void unregister(Component<?> component, String resourceName) {
        var uri = ClassExt.getResourceAsUri(component.getClass(), resourceName);
        if (uri == null) return;

        var info = resourceUriMap.get(uri);
        if (info == null) {
            return;
        }
        // An entry is removed when its count reaches zero and is counted right after it is stored,
        // so a stored entry's count is positive.
        if (info.refcount <= 0) throw new IllegalStateException();

        info.refcount--;
        if (info.refcount == 0) {
            resourceUriMap.remove(uri);
            publicPathMap.remove(info.publicUrl);
        }
    }

    final static class Resource {
        final byte[] data;
        /**
         * A path such as /scope/..., not an absolute http URL.
         */
        final String publicUrl;
        /**
         * Registrations not yet unregistered. It changes only under the manager's lock.
         */
        long refcount;

        final String contentType;

        private Resource(
                byte[] data,
                String publicUrl,
                String contentType
        ) {
            this.data = data;
            this.publicUrl = publicUrl;
            this.contentType = contentType;
        }
    }

    /**
     * The public name is derived from the hashes of the resource's URI, data and content type, so it changes whenever
     * any of them changes.
     */
    private String getPublicPathFor(
            URI uri,
            byte[] data,
            String contentType
    ) {
        // The digests of URI, data and content type are placed end to end and hashed again. A
        // SHA-256 digest Base64-url encodes to 44 characters ending in one '='.
        byte[] concat = new byte[MessageDigestExt.SHA256_LENGTH_BYTES * 3];
        byte[] namePart = MessageDigestExt.sha256(uri.toString().getBytes());
        System.arraycopy(namePart, 0, concat, 0, MessageDigestExt.SHA256_LENGTH_BYTES);
        byte[] dataPart = MessageDigestExt.sha256(data);
        System.arraycopy(dataPart, 0, concat, MessageDigestExt.SHA256_LENGTH_BYTES, MessageDigestExt.SHA256_LENGTH_BYTES);
        byte[] contentTypePart = MessageDigestExt.sha256(contentType.getBytes());
        System.arraycopy(contentTypePart, 0, concat, MessageDigestExt.SHA256_LENGTH_BYTES * 2, MessageDigestExt.SHA256_LENGTH_BYTES);

        byte[] hash = MessageDigestExt.sha256(concat);
        String encoded = Base64.getUrlEncoder().encodeToString(hash);
        // The hash is appended with no separator, so resourcePath must end with one.
        return resourcePath + encoded;
    }
}
