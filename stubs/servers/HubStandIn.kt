// Stands in for the HaRiLOGIN hub (the vault server of AppSettings.savedHaRiLoginUrl /
// HaRiVaultClient.SERVER_PRESETS), serving from the folder `root`:
//   hub/password.txt  the admin dashboard password (first line)
//   hub/vault.json    the vault bundle: a harivault-v1 envelope (HaRiVaultCrypto.encryptEnvelope), optionally
//                     with "drive_tokens"
// POST /api/vault/pull  body {"password": "<dashboard password>"} -> 200 vault.json as it is;
//   401 {"error":…} for a wrong password; 404 {"error":…} when there is no vault.json.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.syrolin.audiobooks.cloud.HaRiVaultClient
import java.io.File
import java.net.URI
import org.json.JSONObject

class HubStandIn(val root: File) : HttpHandler {
    override fun handle(ex: HttpExchange) {
        if (ex.requestURI.path != "/api/vault/pull") throw Fail(404, "Not found: ${ex.requestURI.path}")
        if (ex.requestMethod != "POST") throw Fail(405, "POST required")
        val sent = runCatching { JSONObject(String(ex.requestBody.readBytes(), Charsets.UTF_8)).optString("password") }.getOrDefault("")
        val expected = lines(File(root, "hub/password.txt")).firstOrNull()
        if (expected == null || sent != expected) return ex.json(401, JSONObject().put("error", "Wrong dashboard password"))
        val vault = File(root, "hub/vault.json")
        if (!vault.isFile) return ex.json(404, JSONObject().put("error", "No vault on this hub"))
        ex.reply(200, vault.readBytes(), JSON)
    }

    companion object {
        /** The hub hosts the app names: the preset, and the fallback of the login modal. */
        val HOSTS: List<String> = (HaRiVaultClient.SERVER_PRESETS + "https://hub.vault-sync.example").map { URI(it).host }.distinct()
    }
}
