// Stand-in for Bukkit's FileConfigurationOptions: copyDefaults(true) puts the defaults into the document,
// so that the next save writes them.
package org.bukkit.configuration.file;

public class FileConfigurationOptions {
    private final FileConfiguration configuration;

    FileConfigurationOptions(FileConfiguration configuration) {
        this.configuration = configuration;
    }

    public FileConfigurationOptions copyDefaults(boolean value) {
        if (value) {
            configuration.copyDefaults();
        }
        return this;
    }
}
