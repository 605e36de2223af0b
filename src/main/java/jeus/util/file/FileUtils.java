package jeus.util.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FileUtils {
	private FileUtils() {
	}

	/**
	 * Copies a file, or a directory with all it holds, to dst (the path of the copy; missing parent directories
	 * are created). An existing target file is replaced.
	 *
	 * @param options passed on to Files.copy (REPLACE_EXISTING is always added)
	 */
	public static void copy(File src, File dst, CopyOption... options) throws IOException {
		final CopyOption[] copyOptions = withReplaceExisting(options);
		final Path source = src.toPath();
		final Path target = dst.toPath();
		if (!Files.exists(source)) {
			throw new IOException("no such file to copy: " + src);
		}
		if (!Files.isDirectory(source)) {
			Path parent = target.toAbsolutePath().getParent();
			if (parent != null) {
				Files.createDirectories(parent);
			}
			Files.copy(source, target, copyOptions);
			return;
		}
		Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				Files.createDirectories(target.resolve(source.relativize(dir)));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.copy(file, target.resolve(source.relativize(file)), copyOptions);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	private static CopyOption[] withReplaceExisting(CopyOption[] options) {
		List<CopyOption> list = new ArrayList<>();
		if (options != null) {
			list.addAll(Arrays.asList(options));
		}
		if (!list.contains(StandardCopyOption.REPLACE_EXISTING)) {
			list.add(StandardCopyOption.REPLACE_EXISTING);
		}
		return list.toArray(new CopyOption[0]);
	}

	/**
	 * Deletes a file, or a directory with all it holds (symbolic links are deleted, not followed).
	 *
	 * @return the paths that could not be deleted (a modifiable list; empty when all is gone or nothing existed)
	 */
	public static List<Path> remove(File fileOrDir) throws IOException {
		final List<Path> undeleted = new ArrayList<>();
		Path root = fileOrDir.toPath();
		if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
			return undeleted;
		}
		Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
				delete(file, undeleted);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(Path file, IOException exc) {
				delete(file, undeleted);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
				delete(dir, undeleted);
				return FileVisitResult.CONTINUE;
			}
		});
		return undeleted;
	}

	private static void delete(Path path, List<Path> undeleted) {
		try {
			Files.deleteIfExists(path);
		} catch (IOException e) {
			undeleted.add(path);
		}
	}
}
