/*
 * Language entity identified by its name; equals matches another Language of that name or any
 * object whose toString gives the name, such as a plain String.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._Language;

public class Language extends _Language
{
	public Language()
	{}
	public Language(String name)
	{
		setName(name);
	}

	@Override
	public boolean equals(Object other)
	{
		if (other instanceof Language)
			return getName().equals(((Language) other).getName());
		else if (other != null && getName().equals(other.toString()))
			return true;
		return false;
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
