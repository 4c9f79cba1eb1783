// Stand-in for the Paper API's org.bukkit.configuration.file.FileConfiguration, for the stand-in server in stubs/.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** A configuration read from and saved to text, in UTF-8. */
public abstract class FileConfiguration extends MemorySection {

    public abstract String saveToString();

    /** Replaces the values with those the text holds. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** Throws FileNotFoundException (an IOException) when the file is missing. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        if (!file.isFile()) throw new java.io.FileNotFoundException(file.getPath());
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }
}
