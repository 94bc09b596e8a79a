package ralroto.security;

import java.util.Map;

/**
 * A domain known to a security provider, described by its properties.
 */
public interface Domain extends Map {
}
