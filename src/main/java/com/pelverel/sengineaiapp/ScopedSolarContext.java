/*
 * Wraps a Context so the SDK's files, caches, databases and directories land under the no-backup
 * files directory in senclub-solar-v1/<namespace>, and its preferences get a namespace prefix.
 * Each directory getter creates its folder on demand, and every name the SDK passes in is checked
 * so it stays within a single directory. External storage is hidden, and the application context
 * and application info both point back into this scope.
 */
package com.pelverel.sengineaiapp;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/** Context that keeps SDK files, databases and preferences under one grant namespace. */
final class ScopedSolarContext extends ContextWrapper {
  private final String namespace;
  private final File root;

  ScopedSolarContext(Context base, String namespace) {
    super(base);
    if (!AttributionGrantState.validNamespace(namespace)) throw new IllegalArgumentException("Explicit grant namespace required");
    this.namespace = namespace;
    // getNoBackupFilesDir is left out of Android auto backup, so SDK state is not restored onto
    // another device.
    root = new File(base.getNoBackupFilesDir(), "senclub-solar-v1/" + namespace);
    // mkdirs returns false when the directory already exists, hence the isDirectory fallback.
    if (!root.mkdirs() && !root.isDirectory()) throw new IllegalStateException("SDK storage unavailable");
  }

  private File dir(String name) { File d = new File(root, name); if (!d.mkdirs() && !d.isDirectory()) throw new IllegalStateException("SDK storage unavailable"); return d; }
  private File child(File dir, String name) {
    // Names holding a path separator, or equal to "..", are rejected, so "a/b" throws while
    // "events.db" resolves inside the given directory.
    if (name == null || name.contains("/") || name.contains("\\") || name.equals("..")) throw new IllegalArgumentException("Invalid SDK filename");
    return new File(dir, name);
  }

  @Override public File getDataDir() { return root; }
  @Override public File getFilesDir() { return dir("files"); }
  @Override public File getCacheDir() { return dir("cache"); }
  @Override public File getCodeCacheDir() { return dir("code_cache"); }
  @Override public File getNoBackupFilesDir() { return dir("no_backup"); }
  @Override public File getDir(String name, int mode) { File d = child(dir("dirs"), name); if (!d.mkdirs() && !d.isDirectory()) throw new IllegalStateException("SDK directory unavailable"); return d; }
  @Override public File getDatabasePath(String name) { return child(dir("databases"), name); }
  /**
   * The mode is ignored; the database is always opened at the scoped path.
   */
  @Override public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) { return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory); }
  @Override public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler handler) { return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getPath(), factory, handler); }
  @Override public boolean deleteDatabase(String name) { return SQLiteDatabase.deleteDatabase(getDatabasePath(name)); }
  @Override public String[] databaseList() { String[] names = dir("databases").list(); return names == null ? new String[0] : names; }
  /**
   * The file stays in the base context's preferences store under a prefixed name, so "cfg" in
   * namespace "n1" becomes "senclub_solar_v1_n1_cfg"; child is called only to validate the name,
   * and the mode is forced to private.
   */
  @Override public SharedPreferences getSharedPreferences(String name, int mode) { return super.getSharedPreferences("senclub_solar_v1_" + namespace + "_" + child(root, name).getName(), Context.MODE_PRIVATE); }
  @Override public FileInputStream openFileInput(String name) throws FileNotFoundException { return new FileInputStream(child(getFilesDir(), name)); }
  /**
   * Only the append bit of the mode is honored.
   */
  @Override public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException { return new FileOutputStream(child(getFilesDir(), name), (mode & Context.MODE_APPEND) != 0); }
  @Override public boolean deleteFile(String name) { return child(getFilesDir(), name).delete(); }
  @Override public File getFileStreamPath(String name) { return child(getFilesDir(), name); }
  @Override public String[] fileList() { String[] names = getFilesDir().list(); return names == null ? new String[0] : names; }
  /**
   * No external storage is offered, so SDK data cannot leave the scoped internal directory.
   */
  @Override public File[] getExternalFilesDirs(String type) { return new File[0]; }
  @Override public File[] getExternalCacheDirs() { return new File[0]; }
  @Override public File getExternalFilesDir(String type) { return null; }
  @Override public File getExternalCacheDir() { return null; }

  @Override public ApplicationInfo getApplicationInfo() {
    // The copy keeps the base context's info unchanged while reporting root as the data directory.
    ApplicationInfo info = new ApplicationInfo(super.getApplicationInfo());
    info.dataDir = root.getPath();
    return info;
  }

  // Keeps SDK lookups of the application context inside this scope.
  @Override public Context getApplicationContext() { return this; }
}
