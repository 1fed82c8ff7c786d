package com.quasafen.lottery;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Saves and loads Lottery's maps with Java serialization. Paths are used as given, so relative
 * ones land in the server's working folder.
 */
public class SLAPI {

	public static void save(Object obj, String path) throws Exception {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
			out.writeObject(obj);
		}
	}

	public static Object load(String path) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
			return in.readObject();
		}
	}
}
