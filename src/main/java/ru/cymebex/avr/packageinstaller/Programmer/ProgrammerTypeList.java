/*
 * Loads the selectable programmer types once from the programmers.txt classpath resource, one
 * "name = description" pair per line. The types are exposed as a read-only list view or as a fresh
 * array. Lines without "=" are skipped. If reading fails, the error is printed and the list keeps
 * only the entries read before the failure.
 */
package ru.cymebex.avr.packageinstaller.Programmer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProgrammerTypeList {

	private static final ProgrammerTypeList instance = new ProgrammerTypeList();

	public static ProgrammerTypeList getInstance() {
		return instance;
	}

	private List<ProgrammerType> items = new ArrayList<>();
	private ProgrammerTypeList()
	{
		try (
				BufferedReader reader = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/programmers.txt")));
		) {
			String line;
			while ((line = reader.readLine()) != null) {
				// A limit of 2 splits only at the first "=", so "a = b = c" gives the name "a" and
				// the description "b = c".
				String[] split = line.split("=", 2);
				if (split.length != 2)
					continue;
				items.add(new ProgrammerType(split[0].trim(), split[1].trim()));
			}
		} catch (Exception e) {
			System.err.println("Failed to read programmers list");
			e.printStackTrace(System.err);
		}
	}

	public int getCount()
	{
		return items.size();
	}

	public List<ProgrammerType> getItems()
	{
		// A read-only view of the live list, not a copy.
		return Collections.unmodifiableList(items);
	}

	public ProgrammerType[] getArray()
	{
		ProgrammerType[] array = new ProgrammerType[items.size()];
		items.toArray(array);
		return array;
	}

	public static final class ProgrammerType
	{
		private String name;
		private String description;

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		@Override
		public String toString() {
			// Returns only the name, so any display of the object shows just the name.
			return name;
		}

		public ProgrammerType(String name, String description)
		{
			this.name = name;
			this.description = description;
		}
	}


}
