/*
 * Returns a random UUID kept for one installation, stored with the install time that the caller
 * passes in. read checks the time and the paths, then takes an exclusive lock on a sibling lock
 * file. It parses any existing record and returns that identity only when the record's stored time
 * equals the given time. Otherwise it writes a new UUID through a synced temporary file that is
 * renamed over the record. A malformed record raises IOException instead of being replaced.
 */
package com.pelverel.sengineaiapp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Installation-scoped pseudonymous identity.
 */
public final class InstallationIdentity {
    private static final String FILE_NAME = "senclub-installation-v1";
    private static final String LOCK_NAME = FILE_NAME + ".lock";
    /**
     * A valid record is a 36-character UUID, a newline, 13 digits and a newline, which is 51
     * bytes, so 256 leaves room and bounds the read.
     */
    private static final int MAX_RECORD_BYTES = 256;

    public final String installationUUID;
    public final long installedAtMs;

    private InstallationIdentity(String installationUUID, long installedAtMs) {
        this.installationUUID = installationUUID;
        this.installedAtMs = installedAtMs;
    }

    public static synchronized InstallationIdentity read(File noBackupDirectory, long currentInstallTimeMs) throws IOException {
        // This accepts only 13-digit millisecond values, 1_000_000_000_000 through
        // 9_999_999_999_999, the same shape the stored record must have.
        if (currentInstallTimeMs < 1_000_000_000_000L || currentInstallTimeMs >= 10_000_000_000_000L)
            throw new IOException("invalid_install_time");
        File directory = noBackupDirectory.getCanonicalFile();
        if (!directory.isDirectory()) throw new IOException("no_backup_directory_unavailable");
        File identity = new File(directory, FILE_NAME);
        File lockFile = new File(directory, LOCK_NAME);
        // Comparing canonical parents rejects a record or lock name that resolves outside the
        // directory, for example through a symbolic link.
        if (!identity.getCanonicalFile().getParentFile().equals(directory)
                || !lockFile.getCanonicalFile().getParentFile().equals(directory))
            throw new IOException("invalid_installation_path");
        try (RandomAccessFile lockAccess = new RandomAccessFile(lockFile, "rw")) {
            // The file lock serializes access across processes; the method is synchronized within one.
            try (FileLock ignoredLock = lockAccess.getChannel().lock()) {
                if (identity.exists()) {
                    if (identity.length() > MAX_RECORD_BYTES) throw new IOException("invalid_installation_record");
                    try (InputStream input = new FileInputStream(identity)) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[MAX_RECORD_BYTES];
                        for (int read; (read = input.read(buffer)) != -1; ) {
                            // The length was checked before opening, but this check in the loop
                            // also stops a file that grows while it is being read.
                            if (bytes.size() + read > MAX_RECORD_BYTES)
                                throw new IOException("invalid_installation_record");
                            bytes.write(buffer, 0, read);
                        }
                        // The limit of -1 keeps trailing empty strings, so "uuid\n1700000000000\n"
                        // splits into three parts with an empty last part. A record with no final
                        // newline gives two parts and is rejected.
                        String[] parts = new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("\\n", -1);
                        if (parts.length != 3 || !parts[2].isEmpty())
                            throw new IOException("invalid_installation_record");
                        final String id;
                        final long installedAt;
                        try {
                            id = UUID.fromString(parts[0]).toString();
                            installedAt = Long.parseLong(parts[1]);
                        } catch (Exception ex) {
                            throw new IOException("invalid_installation_record");
                        }
                        // fromString accepts forms such as uppercase hex, so requiring the
                        // round-tripped text to equal the stored text admits only canonical
                        // lowercase UUIDs.
                        if (!id.equals(parts[0]) || !parts[1].matches("[0-9]{13}"))
                            throw new IOException("invalid_installation_record");
                        // A record with a different stored time falls through and is overwritten,
                        // so a new install time always yields a new UUID.
                        if (installedAt == currentInstallTimeMs)
                            return new InstallationIdentity(id, installedAt);
                    }
                }
                String id = UUID.randomUUID().toString();
                // The temporary file sits in the same directory, so the rename stays on one
                // filesystem, and a random name avoids clashing with leftovers.
                File temporary = new File(directory, "senclub-installation-" + UUID.randomUUID() + ".tmp");
                try {
                    try (FileOutputStream output = new FileOutputStream(temporary)) {
                        output.write((id + "\n" + currentInstallTimeMs + "\n")
                            .getBytes(StandardCharsets.UTF_8));
                        // Syncing before the rename puts the contents on disk before they become
                        // visible under the record name.
                        output.getFD().sync();
                    }
                    if (!temporary.renameTo(identity))
                        throw new IOException("installation_write_unconfirmed");
                } finally { if (temporary.exists()) temporary.delete(); }
                return new InstallationIdentity(id, currentInstallTimeMs);
            }
        }
    }
}
