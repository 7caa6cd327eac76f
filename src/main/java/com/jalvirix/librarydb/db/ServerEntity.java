package com.jalvirix.librarydb.db;

/**
 * One row of the server table, with one field per column in column order.
 */
public final class ServerEntity {
    private final String id;
    private final String provider;
    private final String name;
    private final String baseUrl;
    private final String configJson;
    private final long createdAt;

    public ServerEntity(String id, String provider, String name, String baseUrl, String configJson, long createdAt) {
        this.id = id;
        this.provider = provider;
        this.name = name;
        this.baseUrl = baseUrl;
        this.configJson = configJson;
        this.createdAt = createdAt;
    }

    public final String getId() {
        return this.id;
    }

    public final String getProvider() {
        return this.provider;
    }

    public final String getName() {
        return this.name;
    }

    public final String getBaseUrl() {
        return this.baseUrl;
    }

    public final String getConfigJson() {
        return this.configJson;
    }

    public final long getCreatedAt() {
        return this.createdAt;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ServerEntity)) {
            return false;
        }
        ServerEntity other = (ServerEntity) object;
        return java.util.Objects.equals(this.id, other.id)
            && java.util.Objects.equals(this.provider, other.provider)
            && java.util.Objects.equals(this.name, other.name)
            && java.util.Objects.equals(this.baseUrl, other.baseUrl)
            && java.util.Objects.equals(this.configJson, other.configJson)
            && this.createdAt == other.createdAt;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(id, provider, name, baseUrl, configJson, createdAt);
    }

    @Override
    public String toString() {
        return "ServerEntity(" + "id=" + this.id + ", " + "provider=" + this.provider + ", " + "name=" + this.name + ", " + "baseUrl=" + this.baseUrl + ", " + "configJson=" + this.configJson + ", " + "createdAt=" + this.createdAt + ")";
    }
}
