// Stand-in of the Paper API: thrown when a configuration text cannot be read.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) { super(message); }
    public InvalidConfigurationException(Throwable cause) { super(cause); }
}
