package app.auth;

import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;

/**
 * Provides an authentication key or token.
 */
public interface AuthProvider {

  Credentials getCredentials();

  @AutoValue
  abstract class Credentials {
    /**
     * Package-private, so code outside app.auth must use the key-only factory.
     */
    static Credentials create(String key, String value) {
      return new AutoValue_AuthProvider_Credentials(key, value);
    }

    /**
     * Creates credentials holding only a key; getValue then returns null.
     */
    public static Credentials create(String key) {
      return create(key, null);
    }

    public abstract String getKey();

    /**
     * Value is optional and may be null.
     */
    @Nullable
    public abstract String getValue();
  }
}
