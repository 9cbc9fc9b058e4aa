/*
 * Completes a loopback OAuth sign-in for Google Drive. It waits on the session's server socket for
 * one browser redirect, takes the authorization code from its query string and answers with an
 * HTML confirmation page. It then posts the code with the session's PKCE verifier to Google's
 * token endpoint and turns the returned tokens and the user's profile into a new stored account.
 */
package com.syrolin.audiobooks.cloud

import com.syrolin.audiobooks.model.CloudAccount
import com.syrolin.audiobooks.model.CloudProviderType

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URLDecoder
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.Request

import org.json.JSONObject

/**
 * Runs on Dispatchers.IO because accept, the socket reads and the token call all block. Exactly
 * one connection is accepted, and both the socket and the server close afterwards, so only the
 * first request the browser sends is read.
 */
internal suspend fun exchangeLoopbackCode(session: GoogleDriveClient.LoopbackSession, clientId: String, clientSecret: String, client: GoogleDriveClient) = withContext(Dispatchers.IO) {
        // Stays empty unless the query has a "code" key; with duplicate keys the last one wins.
        // For example, "GET /callback?code=a%2Fb&scope=x HTTP/1.1" gives path
        // "/callback?code=a%2Fb&scope=x", and the decoded code is "a/b".
        var code = ""
        // Nhan mot request tu trinh duyet, lay tham so "code" roi tra ve trang thong bao
        session.serverSocket.use { server -> server.accept().use { socket -> val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8)); val reqLine = reader.readLine() ?: ""; val path = reqLine.split(" ").getOrNull(1) ?: ""; val queryPart = path.substringAfter('?', ""); queryPart.split('&').forEach { p -> val k = p.substringBefore('='); val v = URLDecoder.decode(p.substringAfter('=', ""), "UTF-8"); when (k) { "code" -> code = v } }; val html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">\n" +
                    "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n" +
                    "<title>HaRiPLAY</title>\n" +
                    "<style>body{background:#0B0F19;color:#F8FAFC;font-family:sans-serif;text-align:center;padding:48px 20px}\n" +
                    ".card{background:#161E31;border-radius:18px;padding:28px;max-width:380px;margin:auto;border:1px solid #38BDF8}\n" +
                    "a.btn{display:inline-block;margin-top:18px;padding:12px 24px;background:#38BDF8;color:#0B0F19;font-weight:bold;border-radius:10px;text-decoration:none}</style>\n" +
                    "</head><body><div class=\"card\"><h2>Đã kết nối Google Drive!</h2>\n" +
                    "<p>Anh có thể quay lại ứng dụng HaRiPLAY ngay bây giờ.</p>\n" +
                    "<a class=\"btn\" href=\"com.syrolin.audiobooks://oauth2redirect\">Quay lại HaRiPLAY</a>\n" +
                    "</div></body></html>"; val httpResponse = "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: ${html.toByteArray(Charsets.UTF_8).size}\r\nConnection: close\r\n\r\n$html"; socket.getOutputStream().write(httpResponse.toByteArray(Charsets.UTF_8)); socket.getOutputStream().flush() } }
        // The confirmation page has already been sent by this point, so the browser shows it even
        // when the code is missing and this throws.
        if (code.isBlank()) error("Không nhận được mã ủy quyền OAuth từ trình duyệt.")

        // Doi ma -> token (co client_secret neu nguoi dung nhap)
        val redirectUri = "http://127.0.0.1:${session.port}/callback"
        // The redirect_uri repeats the loopback port and "/callback" path, which the token
        // endpoint checks against the redirect that produced the code. The code_verifier completes
        // the PKCE pair for the session.
        val tokForm = FormBody.Builder().add("code", code).add("client_id", clientId.trim()).add("redirect_uri", redirectUri).add("grant_type", "authorization_code").add("code_verifier", session.codeVerifier)
        // A client secret is added only when one was entered; a blank one is left out of the form.
        if (clientSecret.isNotBlank()) tokForm.add("client_secret", clientSecret.trim())
        val tokReq = Request.Builder().url("https://oauth2.googleapis.com/token").post(tokForm.build()).build()
        // A non-2xx status throws with the status code and body. A missing body becomes "" and
        // fails to parse as JSON.
        val tokJson = client.httpClient.newCall(tokReq).execute().use { resp -> val b = resp.body?.string() ?: ""; if (!resp.isSuccessful) error("Đổi token thất bại (${resp.code}): $b"); JSONObject(b) }
        val accessToken = tokJson.getString("access_token")
        // A missing refresh token is stored as an empty string.
        val refreshToken = tokJson.optString("refresh_token", "")
        val expiresIn = tokJson.optLong("expires_in", 3500L)
        // For example, an expires_in of 3599 gives now plus 3,599,000 ms. Without that field the
        // default gives now plus 3,500,000 ms.
        val expiresAt = System.currentTimeMillis() + expiresIn * 1000L

        // Lay thong tin tai khoan -> luu
        val (name, email) = client.fetchUserProfile(accessToken)
        // Each sign-in gets a fresh id, "gdrive_" plus the first 8 characters of a random UUID.
        // The display name falls back from profile name to email to "Google Drive".
        client.db.upsertAccount(CloudAccount(id = "gdrive_${UUID.randomUUID().toString().take(8)}", provider = CloudProviderType.GOOGLE_DRIVE_OAUTH, displayName = name.ifBlank { email.ifBlank { "Google Drive" } }, email = email, accessToken = accessToken, refreshToken = refreshToken, tokenExpiryMs = expiresAt, clientId = clientId.trim(), clientSecret = clientSecret.trim()))
    }
