/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.message.api;

public enum MessageChannels {
    EMAIL, SMS
}
