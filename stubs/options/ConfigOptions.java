package options;

/**
 * Stands in for the encryption options of the outside SmartConfig library (none served here); the
 * app always passes none (wifi.ConfigSender), so it has no members.
 */
public class ConfigOptions {
}
