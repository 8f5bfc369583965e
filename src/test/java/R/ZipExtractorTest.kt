package R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ZipExtractorTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun extractsIntoFoldersAndRefusesEntriesLeavingTheTarget() {
        val zip = tmp.newFile("in.zip")
        ZipOutputStream(zip.outputStream()).use {
            it.writeTextEntry("tiles/3/4/5.png", "tile")
            it.writeTextEntry("../outside.txt", "evil")
            it.putNextEntry(ZipEntry("empty/"))
            it.closeEntry()
        }
        val dest = tmp.newFolder("dest")
        ZipExtractor.extract(zip, dest)
        assertEquals("tile", File(dest, "tiles/3/4/5.png").readText())
        assertFalse(File(tmp.root, "outside.txt").exists())
        assertEquals(true, File(dest, "empty").isDirectory)
    }
}
