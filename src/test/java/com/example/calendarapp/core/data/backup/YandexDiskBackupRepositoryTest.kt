/*
 * Runs a full cloud backup cycle through YandexDiskBackupRepository, with the API base URL taken
 * from the calendarapp.yandex.disk.api system property. The cycle is upload, a refused duplicate
 * upload, list, download, a rejected token, delete, and finally an empty list.
 */
package com.example.calendarapp.core.data.backup

import com.yandex.disk.YandexDiskStandInServer
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class YandexDiskBackupRepositoryTest {
    @Test
    fun cloudBackupRoundTrip() = YandexDiskStandInServer().use { server ->
        System.setProperty("calendarapp.yandex.disk.api", server.baseUrl)
        val repository = YandexDiskBackupRepository()
        val folder = Files.createTempDirectory("backup").toFile()
        // The archive is 5000 bytes under the repository's default file name.
        val archive = folder.resolve(YandexDiskBackupRepository.defaultArchiveName()).apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        runBlocking {
            assertEquals(YandexDiskResult.Success(Unit), repository.uploadBackup("token", archive))
            // The same name again is refused rather than overwritten.
            assertEquals(YandexDiskResult.Failed("Копия с таким именем уже существует. Создайте новую ещё раз."), repository.uploadBackup("token", archive))
            val listed = (repository.listBackups("token") as YandexDiskResult.Success).value.single()
            assertEquals(archive.name to 5000L, listed.name to listed.sizeBytes)
            // Downloads into a restore file in the same folder, then compares the bytes with the
            // original.
            val restored = (repository.downloadBackup("token", listed, folder.resolve("restore")) as YandexDiskResult.Success).value
            assertArrayEquals(archive.readBytes(), restored.readBytes())
            // Tokens added to rejectedTokens are refused by the server, and the repository reports
            // this as Unauthorized.
            server.rejectedTokens += "token"
            assertEquals(YandexDiskResult.Unauthorized, repository.listBackups("token"))
            server.rejectedTokens.clear()
            // With the token accepted again, deleting the listed backup succeeds.
            assertEquals(YandexDiskResult.Success(Unit), repository.deleteBackup("token", listed))
            assertEquals(YandexDiskResult.Success(emptyList<YandexCloudBackup>()), repository.listBackups("token"))
        }
    }
}
