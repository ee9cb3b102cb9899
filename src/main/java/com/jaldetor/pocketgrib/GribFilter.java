package com.jaldetor.pocketgrib;

import java.io.File;
import java.io.FilenameFilter;

public class GribFilter implements FilenameFilter
{
	@Override
	public boolean accept(File file, String filename)
	{
		// Case-sensitive: "x.grb" and "x.grib" pass, "x.GRB" does not.
		boolean file_ok = filename.endsWith(".grb");		// file must end in correct extension
		file_ok |= filename.endsWith(".grib");		// file must end in correct extension
		return file_ok;
	}
}
