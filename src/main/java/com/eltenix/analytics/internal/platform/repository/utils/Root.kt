/*
 * Guesses whether the device is rooted by running three independent checks in turn: build tags
 * signed with test keys, an su binary at one of several fixed paths, and a which lookup of su.
 * isDeviceRooted is the only public entry point. It stops at the first check that reports true and
 * turns any exception into false, so callers get a plain Boolean and never an error.
 */
package com.eltenix.analytics.internal.platform.repository.utils

import android.os.Build
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader

internal class Root {
    companion object {
        private fun checkRootMethod1(): Boolean {
            val tags = Build.TAGS
            // Build.TAGS may be null, which counts as not rooted.
            return tags != null && tags.contains("test-keys")
        }

        private fun checkRootMethod2(): Boolean {
            try {
                val paths = arrayOf(
                    "/sbin/su",
                    "/system/bin/su",
                    "/system/xbin/su",
                    "/data/local/xbin/su",
                    "/data/local/bin/su",
                    "/system/sd/xbin/su",
                    "/system/bin/failsafe/su",
                    "/data/local/su"
                )

                for (path in paths) {
                    // Any single existing path is enough to return true.
                    if (File(path).exists()) return true
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return false
        }

        private fun checkRootMethod3(): Boolean {
            val lines = ArrayList<String>()
            val process = try {
                Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))
            } catch (e: Exception) {
                // If which itself cannot be started, this check reports not rooted.
                return false
            }
            try {
                val reader = BufferedReader(InputStreamReader(process.inputStream))
                while (true) {
                    val line = reader.readLine() ?: break
                    lines.add(line)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Destroyed in finally so the child process is released even when reading fails.
                process.destroy()
            }
            // "which" prints the path of su only if it is present
            return lines.isNotEmpty()
        }

        fun isDeviceRooted(): Boolean {
            return try {
                checkRootMethod1() || checkRootMethod2() || checkRootMethod3()
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }
    }
}
