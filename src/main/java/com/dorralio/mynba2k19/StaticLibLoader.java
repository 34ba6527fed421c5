/*
 * Decides once, when the class is first initialized, whether the device qualifies to run the
 * native library, and loads the library only if it does. It first checks the device ABI list, then
 * falls back to the kernel's CPU feature list.
 */
package com.dorralio.mynba2k19;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.Scanner;

public class StaticLibLoader extends LifeCycleEvents
{
	private static final String TAG = StaticLibLoader.class.getSimpleName();
	private static final boolean DEBUG = false;

	static
	{
		   // Before Lollipop only the two CPU_ABI fields are available; arm64-v8a or x86 in either
		   // one counts as a pass.
		   if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
		   {
			   if((android.os.Build.CPU_ABI.compareToIgnoreCase("arm64-v8a") == 0 ||
					   android.os.Build.CPU_ABI2.compareToIgnoreCase("arm64-v8a") == 0))
					mHasNEON = true;
			   else if(android.os.Build.CPU_ABI.compareToIgnoreCase("x86") == 0 || android.os.Build.CPU_ABI2.compareToIgnoreCase("x86") == 0)
					mHasNEON = true; //lies... but it makes it easier
		   }
		   else
		   {
			   // From Lollipop on, every ABI in SUPPORTED_ABIS is checked the same way, after
			   // trimming.
			   for(String abi: android.os.Build.SUPPORTED_ABIS)
			   {
				   if(abi.trim().compareToIgnoreCase("arm64-v8a") == 0 || abi.trim().compareToIgnoreCase("x86") == 0)
					   mHasNEON = true;
			   }
		   }

		   // Fall back to the CPU feature list reported by the kernel
		   if(!mHasNEON)
		   {
			   try
			   {
				   Scanner scanner = new Scanner(new File("/proc/cpuinfo"));
				   while(scanner.hasNextLine())
				   {
					   String nextLine = scanner.nextLine();
					   // cpuinfo lines have the form key: value. A line without ": " yields a
					   // single piece and is skipped.
					   String[] keyValue = nextLine.split(": ");
					   if(keyValue.length > 1)
					   {
						   // A Features line passes if any space-separated token is neon. A CPU
						   // architecture of exactly 8 also passes, while 7 does not.
						   if(keyValue[0].trim().compareToIgnoreCase("Features") == 0)
						   {
							   String[] features = keyValue[1].split(" ");
							   for(String feature: features)
							   {
								   if(feature.trim().compareToIgnoreCase("neon") == 0)
									   mHasNEON = true;
							   }
						   }
						   else if(keyValue[0].trim().compareToIgnoreCase("CPU architecture") == 0 &&
								   keyValue[1].trim().compareTo("8") == 0)
							   mHasNEON = true;
					   }
				   }
				   scanner.close();
			   }
			   catch(Exception e)
			   {
				   // A read failure is only logged, and the flag keeps whatever the ABI checks
				   // set.
				   Log.e(TAG, Log.getStackTraceString(e));
			   }
		   }
		   if(!mHasNEON)
			   Log.e(TAG, "Device doesn't have NEON!");
		   else
		   {
			   try
			   {
				   // The load is reached only when a check passed, so a failed check never sets
				   // the loaded flag.
				   System.loadLibrary("mynba2k19");
				   mLibrariesLoaded = true;
			   }
		       catch (UnsatisfiedLinkError e)
		       {
		    	   Log.e(TAG, "Error: " + e.toString());
		    	   Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
		    	   mLibrariesLoaded = false;
			   }
		   }
	}
}
