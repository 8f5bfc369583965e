/*
 * Writes the points of an elevation data set, under a header line, as semicolon-separated distance
 * and altitude rows to a UTF-8 file in outDir and returns that file.
 */
package com.miberen.mapapp

import model.ElevationDataSet
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter

fun exportToCsv(
    elevationDataSet: ElevationDataSet,
    outDir: File,
    fName: String
): File {
    val outFile = File(outDir, fName)
    PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(outFile), Charsets.UTF_8))).use { out ->
        out.write("Distance;Altitude\n")
        // Null points leave a header-only file.
        elevationDataSet.points?.let { list ->
            for (point in list) {
                out.println("${point.distance};${point.altitude}")
            }
        }
    }
    return outFile
}
