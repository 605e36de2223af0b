package jeus.util.file;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zip files made of directories and files, and their extraction.
 */
public class ZipUtility {
	private ZipUtility() {
	}

	/**
	 * Zips the given files and directories into one file. A directory is added with its files (recursively), each
	 * entry named by its path relative to the directory's parent, so lib/jext/a.jar becomes "jext/a.jar"; a plain
	 * file is added under its own name. The filter (null: all) selects the files; directories are always walked.
	 * The zip file itself (and its temporary copy) is never added, even when it lies in one of the directories.
	 */
	public static void compressMultipleFiles(Collection<File> sources, File zipFile, FileFilter filter) throws IOException {
		File parent = zipFile.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			throw new IOException("cannot create the directory " + parent);
		}
		File temp = new File(parent, zipFile.getName() + ".tmp");
		List<File> excluded = new ArrayList<>();
		excluded.add(zipFile.getCanonicalFile());
		excluded.add(temp.getCanonicalFile());
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(temp.toPath()))) {
			List<String> added = new ArrayList<>();
			for (File source : sources) {
				if (source.isDirectory()) {
					addDirectory(zip, source, source.getName(), filter, excluded, added);
				} else if (source.isFile()) {
					addFile(zip, source, source.getName(), filter, excluded, added);
				} else {
					throw new IOException("no such file or directory: " + source);
				}
			}
		} catch (IOException | RuntimeException e) {
			temp.delete();
			throw e;
		}
		Files.move(temp.toPath(), zipFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	private static void addDirectory(ZipOutputStream zip, File dir, String entryName, FileFilter filter, List<File> excluded,
			List<String> added) throws IOException {
		File[] children = dir.listFiles();
		if (children == null) {
			throw new IOException("cannot list the directory " + dir);
		}
		for (File child : children) {
			String childName = entryName + "/" + child.getName();
			if (child.isDirectory()) {
				addDirectory(zip, child, childName, filter, excluded, added);
			} else {
				addFile(zip, child, childName, filter, excluded, added);
			}
		}
	}

	private static void addFile(ZipOutputStream zip, File file, String entryName, FileFilter filter, List<File> excluded,
			List<String> added) throws IOException {
		if ((filter != null && !filter.accept(file)) || excluded.contains(file.getCanonicalFile()) || added.contains(entryName)) {
			return;
		}
		ZipEntry entry = new ZipEntry(entryName);
		entry.setTime(file.lastModified());
		zip.putNextEntry(entry);
		Files.copy(file.toPath(), zip);
		zip.closeEntry();
		added.add(entryName);
	}

	/**
	 * Extracts a zip file into a directory, replacing existing files.
	 *
	 * @param filter        selects the entries to extract by (destination dir, entry name); null: all
	 * @param keepEntryTime whether each extracted file gets its entry's modification time
	 * @throws IOException at the first entry that cannot be extracted
	 */
	public static void unZipFile(String zipPath, String destDir, FilenameFilter filter, boolean keepEntryTime) throws IOException {
		List<String> failed = unZip(zipPath, destDir, filter, keepEntryTime, false);
		if (!failed.isEmpty()) {
			throw new IOException("cannot extract " + failed + " of " + zipPath);
		}
	}

	/**
	 * Extracts what can be extracted (see {@link #unZipFile}), going on past the entries that fail.
	 *
	 * @return the names of the entries that could not be extracted (the zip path itself when it cannot be read)
	 */
	public static List<String> unZipFileIgnoreException(String zipPath, String destDir, FilenameFilter filter, boolean keepEntryTime) {
		try {
			return unZip(zipPath, destDir, filter, keepEntryTime, true);
		} catch (IOException e) {
			List<String> failed = new ArrayList<>();
			failed.add(zipPath);
			return failed;
		}
	}

	private static List<String> unZip(String zipPath, String destDir, FilenameFilter filter, boolean keepEntryTime,
			boolean goOn) throws IOException {
		List<String> failed = new ArrayList<>();
		File dest = new File(destDir);
		Path destPath = dest.getCanonicalFile().toPath();
		try (ZipFile zip = new ZipFile(zipPath)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (filter != null && !filter.accept(dest, entry.getName())) {
					continue;
				}
				try {
					extract(zip, entry, destPath, keepEntryTime);
				} catch (IOException e) {
					if (!goOn) {
						throw new IOException("cannot extract " + entry.getName() + " of " + zipPath + ": " + e.getMessage(), e);
					}
					failed.add(entry.getName());
				}
			}
		}
		return failed;
	}

	private static void extract(ZipFile zip, ZipEntry entry, Path destDir, boolean keepEntryTime) throws IOException {
		Path target = destDir.resolve(entry.getName()).normalize();
		if (!target.startsWith(destDir)) {
			throw new IOException("entry outside the destination directory: " + entry.getName());
		}
		if (entry.isDirectory()) {
			Files.createDirectories(target);
		} else {
			if (target.getParent() != null) {
				Files.createDirectories(target.getParent());
			}
			Files.deleteIfExists(target); // a patch jar may be read-only (PATCH_INFO makes it so)
			try (InputStream in = zip.getInputStream(entry); OutputStream out = Files.newOutputStream(target)) {
				in.transferTo(out);
			}
		}
		if (keepEntryTime && entry.getTime() != -1) {
			target.toFile().setLastModified(entry.getTime());
		}
	}
}
