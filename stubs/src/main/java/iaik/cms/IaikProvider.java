package iaik.cms;

/**
 * Stand-in for the unavailable IAIK library: the default CMS security provider.
 */
public class IaikProvider extends SecurityProvider {
}
