// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.cms;

/**
 * The default CMS security provider.
 */
public class IaikProvider extends SecurityProvider {
}
