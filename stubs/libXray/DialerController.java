/* Stand-in for the libXray engine's callback type that protects each engine socket from the VPN. */
package libXray;

public interface DialerController {
    boolean protectFd(long fd);
}
