package ralroto.security;

/**
 * An account of a security provider, described by its attributes.
 */
public class Account extends Properties {
}
