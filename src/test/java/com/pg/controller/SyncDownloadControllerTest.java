/*
 * Exercises the sync download endpoints end to end through MockMvc, on the application context
 * from the servlet XML. It uses an in-memory MongoDB server and chunk files on disk. A static
 * block sets system properties before the context is built. setUp wipes the database and seeds one
 * cloud, a sync key, a local storage credential and two revisions, encrypting their chunks the way
 * decryptChunk reads them back. A local HTTP server plays SharePoint for the OneDrive cases. Each
 * test compares returned bytes with the seeded plaintext and, where relevant, checks database
 * records or leftover files.
 */
package com.pg.controller;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.element.FileStatusElement;
import com.pg.service.CloudRestoreService;
import com.pg.service.RestoreUtilService;
import com.zallavia.pcbd.domain.Cloud;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.Document;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The five jobs through the application context as web.xml starts it, on an in-process MongoDB
 * stand-in, with chunks in a localStorage credential's folder; then the rules they rest on.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("file:src/main/webapp/WEB-INF/sync-download-servlet.xml")
public class SyncDownloadControllerTest {

	/**
	 * Salt key of the seeded sync key record. chunk() derives the AES key from it the same way
	 * decryptChunk does.
	 */
	private static final String SALT = "s3cr3t";
	private static final String REV_A = "65a0000000000000000000f1";
	private static final String REV_B = "65a0000000000000000000f2";
	private static final Path WORK;

	static {
		try {
			// One temporary folder per class load holds both the upload folder and the local
			// storage.
			WORK = Files.createTempDirectory("sync-download");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		MongoServer server = new MongoServer(new MemoryBackend());
		// Binding port 0 picks a free port, which is published as mongo.port before the context is
		// built.
		System.setProperty("mongo.port", String.valueOf(server.bind().getPort()));
		// A system property wins over sync-download.properties, so every decrypted file lands
		// under WORK/upload.
		System.setProperty("sync.upload.path", WORK.resolve("upload").toString());
	}

	@Autowired
	private WebApplicationContext context;
	@Autowired
	private MongoTemplate mongoTemplate;
	@Autowired
	private CloudRestoreService cloudRestoreService;
	@Autowired
	private RestoreUtilService restoreUtilService;

	private MockMvc mockMvc;
	private byte[] fileA;
	private byte[] fileB;

	@Before
	public void setUp() throws Exception {
		mockMvc = MockMvcBuilders.webAppContextSetup(context).build();
		// Dropping the database gives each test the same seed; without it, inserts would pile up
		// across tests.
		mongoTemplate.getDb().drop();
		// A fixed seed makes the contents repeatable. Split into 1200-byte pieces, A's 3000 bytes
		// give three chunks (1200, 1200, 600) and B's 2300 bytes give two (1200, 1100).
		Random random = new Random(7);
		fileA = new byte[3000];
		fileB = new byte[2300];
		random.nextBytes(fileA);
		random.nextBytes(fileB);
		insert("cloud", "{cloudId: 1, cloudName: 'c1'}");
		insert("encryptionKey", "{cloudId: 1, productType: 'sync', saltKey: '" + SALT + "'}");
		// The localStorage credential's endPointUrl points at WORK/storage, where chunk() writes
		// sync/p1/<name>.
		insert("cloudCredentials", "{cloudId: 1, name: 'local', cloudName: 'localStorage', endPointUrl: '"
				+ WORK.resolve("storage") + "'}");
		insert("device", "{cloudId: 1, deviceUUID: 'dev1', user: {userName: 'alice'}}");
		// Only REV_A gets a fileInfo record with sync true; fileInfoIsJsonOr404 relies on this.
		insert("fileInfo", "{_id: {$oid: '" + REV_A + "'}, cloudName: 'c1', sync: true, fileName: 'a.bin'}");
		// chunks stored out of order in the record
		insert("backupFile", "{_id: {$oid: '" + REV_A + "'}, cloudId: 1, userName: 'alice', fileName: 'a.bin',"
				+ " filePath: '/docs/a.bin', chunkFiles: [" + chunk(fileA, "a2", 2) + ", " + chunk(fileA, "a0", 0)
				+ ", " + chunk(fileA, "a1", 1) + "]}");
		insert("backupFile", "{_id: {$oid: '" + REV_B + "'}, cloudId: 1, userName: 'alice', fileName: 'b.txt',"
				+ " filePath: '/docs/b.txt', chunkFiles: [" + chunk(fileB, "b0", 0) + ", " + chunk(fileB, "b1", 1) + "]}");
	}

	private void insert(String collection, String json) {
		mongoTemplate.getCollection(collection).insertOne(Document.parse(json));
	}

	/** Writes the n-th 1200-byte piece of the file, encrypted as an uploader does, and returns its record. */
	private String chunk(byte[] file, String name, int n) throws Exception {
		// Piece n runs from byte n*1200 up to the next piece or the file's end. For A, n = 2 gives
		// bytes 2400 to 3000.
		byte[] plain = Arrays.copyOfRange(file, n * 1200, Math.min(file.length, (n + 1) * 1200));
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DigestUtils.sha256(SALT), "AES"), new IvParameterSpec(iv));
		Path path = WORK.resolve("storage/sync/p1/" + name);
		Files.createDirectories(path.getParent());
		// The IV goes first and the ciphertext is appended after it. 600 plain bytes become 608
		// after padding, so the file holds 624 bytes.
		Files.write(path, iv);
		Files.write(path, cipher.doFinal(plain), java.nio.file.StandardOpenOption.APPEND);
		// Returns the chunk's record with its name, order and storage folder, ready to splice into
		// the backupFile JSON.
		return "{fileName: '" + name + "', chunkOrder: " + n + ", cloudStoragePath: 'p1'}";
	}

	private MockHttpServletRequestBuilder deviceDownload(String revision) {
		return deviceDownload(revision, "local");
	}

	private MockHttpServletRequestBuilder deviceDownload(String revision, String gatewayName) {
		// The device download takes its inputs from headers. gatewayName selects the credential:
		// local by default, odb for the OneDrive cases.
		return get("/cloud/c1/sync/download/file/").header("file-name", "a.bin").header("file-path", "/docs")
				.header("deviceUUID", "dev1").header("userName", "alice").header("syncRevisionId", revision)
				.header("gatewayName", gatewayName);
	}

	private MockHttpServletRequestBuilder portalView(String revision) {
		return get("/cloud/c1/sync/portal/view/file/").header("file-name", "a.bin").header("file-path", "/docs")
				.header("userName", "alice").header("syncRevisionId", revision).header("gatewayName", "local");
	}

	private MockHttpServletRequestBuilder portalDownload(String revision) {
		// Unlike the other builders, the portal download sends request parameters rather than
		// headers.
		return get("/cloud/c1/sync/portal/download/file/").param("fileName", "b.txt").param("filePath", "/docs")
				.param("userName", "alice").param("syncRevisionId", revision).param("gatewayName", "local");
	}

	private MockHttpServletRequestBuilder restore(String batchId) {
		// Asks for both revisions in one batch; batchId names the folder the files are decrypted
		// into.
		return post("/cloud/c1/sync/restore/").header("deviceUUID", "dev1").header("batchId", batchId)
				.contentType("application/json")
				.content("{\"fileElementList\": [{\"fileName\": \"a.bin\", \"syncRevisionId\": \"" + REV_A
						+ "\", \"gatewayName\": \"local\"}, {\"fileName\": \"b.txt\", \"syncRevisionId\": \"" + REV_B
						+ "\", \"gatewayName\": \"local\"}]}");
	}

	private Document overview(String collection) {
		return mongoTemplate.getCollection(collection).find().first();
	}

	@Test
	public void fileInfoIsJsonOr404() throws Exception {
		mockMvc.perform(get("/get/fileInfo/sync/").header("cloudName", "c1").header("syncId", REV_A))
				.andExpect(status().isOk()).andExpect(content().string(containsString("\"fileName\":\"a.bin\"")));
		// REV_B exists as a backup file but has no fileInfo record, so the lookup answers 404.
		mockMvc.perform(get("/get/fileInfo/sync/").header("cloudName", "c1").header("syncId", REV_B))
				.andExpect(status().isNotFound());
	}

	@Test
	public void deviceDownloadAnswersDecryptedBytesOr204() throws Exception {
		// The MD5 header covers the plain bytes. The size is 3000, the decrypted length, not the
		// 3088 bytes stored across the three chunks.
		byte[] body = mockMvc.perform(deviceDownload(REV_A)).andExpect(status().isOk())
				.andExpect(header().string("fileMD5", DigestUtils.md5Hex(fileA)))
				.andExpect(header().string("file-size", "3000")).andReturn().getResponse().getContentAsByteArray();
		assertArrayEquals(fileA, body);
		// An id with no backupFile record gives 204 rather than an error.
		mockMvc.perform(deviceDownload("65a0000000000000000000f9")).andExpect(status().isNoContent());
	}

	@Test
	public void portalDownloadWritesBytesAndCountsIt() throws Exception {
		byte[] body = mockMvc.perform(portalDownload(REV_B)).andExpect(status().isOk()).andReturn().getResponse()
				.getContentAsByteArray();
		assertArrayEquals(fileB, body);
		// Each overview collection gains a download record; the asserted values are what the
		// controller stores for this one 2300-byte file.
		assertEquals(3L, overview("syncOverView").getLong("totalSizeDownloaded").longValue());
		assertEquals(1L, overview("dailySyncOverView").getLong("totalFilesDownloaded").longValue());
		// An id that is not even 24 hex characters still ends in 449.
		mockMvc.perform(portalDownload("bogus")).andExpect(status().is(449));
	}

	@Test
	public void portalViewWritesBytesWithoutCounting() throws Exception {
		byte[] body = mockMvc.perform(portalView(REV_A)).andExpect(status().isOk()).andReturn().getResponse()
				.getContentAsByteArray();
		assertArrayEquals(fileA, body);
		// Viewing writes the same bytes as a download but leaves syncOverView empty.
		assertNull(overview("syncOverView"));
		mockMvc.perform(portalView("65a0000000000000000000f9")).andExpect(status().is(449));
	}

	@Test
	public void restoreWritesOnePartPerFileAndEmptiesTheFolders() throws Exception {
		// A prior device download leaves a file in the decrypted folder, so the final check shows
		// that the restore empties that folder too.
		mockMvc.perform(deviceDownload(REV_A)).andExpect(status().isOk());
		byte[] body = mockMvc.perform(restore("batch1")).andExpect(status().isOk()).andReturn().getResponse()
				.getContentAsByteArray();
		// ISO-8859-1 maps each byte to one char and back again, so splitting the text and
		// re-encoding it yields the exact file bytes.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String[] parts = text.split("\r\n----PARABLUEOF");
		assertEquals("Content-Type: multipart/form-data;boundary=--PARABLUEOF", parts[0]);
		// The preamble, two file parts and the closing '--' remainder make four pieces.
		assertEquals(4, parts.length);
		assertEquals("--\r\n", parts[3]);
		// File bytes start after the blank line that ends each part's headers. The limit of 2
		// keeps any CRLF pairs inside the data.
		assertArrayEquals(fileA, parts[1].split("\r\n\r\n", 2)[1].getBytes(StandardCharsets.ISO_8859_1));
		assertArrayEquals(fileB, parts[2].split("\r\n\r\n", 2)[1].getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(true, parts[2].contains("filename=\"b.txt\""));
		File device = WORK.resolve("upload/c1/dev1").toFile();
		assertEquals(false, new File(device, "batch1").exists());
		assertEquals(0, new File(device, "decrypted").list().length);
	}

	@Test
	public void batchIdLeavingTheUploadFolderIs500() throws Exception {
		// Batch ids that would climb out of the device folder are refused with 500.
		mockMvc.perform(restore("../x")).andExpect(status().isInternalServerError());
		mockMvc.perform(restore("..")).andExpect(status().isInternalServerError());
	}

	@Test
	public void chunksUnderAnotherSaltKeyAreNotServed() throws Exception {
		// With a different stored salt key the decryption fails, so the request gets 204 and the
		// half-written file is gone.
		mongoTemplate.getCollection("encryptionKey").updateOne(new Document(),
				new Document("$set", new Document("saltKey", "other")));
		mockMvc.perform(deviceDownload(REV_A)).andExpect(status().isNoContent());
		assertEquals(0, WORK.resolve("upload/c1/dev1/decrypted").toFile().list().length);
	}

	@Test
	public void localStorageRefusesMissingChunksAndPathsOutsideSync() throws Exception {
		Cloud cloud = restoreUtilService.getCloud(1);
		// A file placed outside the sync folder, reachable only through a '..' storage path.
		Files.write(WORK.resolve("storage/outside"), fileA);
		// Two refusals: a chunk name that does not exist, and a storage path that leaves the sync
		// folder. Both give null and status 507.
		for (String[] chunk : new String[][] { { "p1", "missing" }, { "..", "outside" } }) {
			ChunkFile chunkFile = new ChunkFile();
			chunkFile.setCloudStoragePath(chunk[0]);
			FileStatusElement status = new FileStatusElement();
			assertNull(cloudRestoreService.downloadFile(cloud, WORK.resolve("tmp").toString(), chunk[1], "alice",
					"dev1", "ZallaVia", chunkFile, true, new BackupFile(), status, "local"));
			assertEquals(507, status.getUploadStatuscode());
		}
		mongoTemplate.getCollection("backupFile").updateOne(new Document("_id", new org.bson.types.ObjectId(REV_B)),
				new Document("$set", new Document("chunkFiles.1.fileName", "missing")));
		mockMvc.perform(deviceDownload(REV_B)).andExpect(status().isNoContent());
	}

	@Test
	public void syncOverviewAddsToTheTotalsAndToTodaysRecordOnly() {
		// A record dated 1 stands for an earlier day and must stay untouched.
		insert("dailySyncOverView", "{cloudId: 1, overViewDate: 1, totalSizeDownloaded: 100, totalFilesDownloaded: 5}");
		// The sums asserted below show what each argument adds to. The second adds to the uploaded
		// size (2 + 3 = 5), the third to the downloaded size (10 + 20 = 30) and the last to
		// today's file count (1 + 1 = 2).
		restoreUtilService.saveSyncOverview(1, 2, 10, 0, 1);
		restoreUtilService.saveSyncOverview(1, 3, 20, 0, 1);
		Document total = overview("syncOverView");
		assertEquals(30L, total.getLong("totalSizeDownloaded").longValue());
		assertEquals(5L, total.getLong("totalSizeUploaded").longValue());
		// Two records: the old one, plus exactly one for today shared by both calls.
		assertEquals(2, mongoTemplate.getCollection("dailySyncOverView").countDocuments());
		Document today = mongoTemplate.getCollection("dailySyncOverView")
				.find(new Document("overViewDate", new Document("$gt", 1))).first();
		assertEquals(2L, today.getLong("totalFilesDownloaded").longValue());
		Calendar midnight = Calendar.getInstance();
		// Today's record is keyed by local midnight in milliseconds, with every field below the
		// date zeroed.
		midnight.set(midnight.get(Calendar.YEAR), midnight.get(Calendar.MONTH), midnight.get(Calendar.DATE), 0, 0, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		assertEquals(midnight.getTimeInMillis(), today.getLong("overViewDate").longValue());
	}

	/**
	 * A SharePoint server holding the chunks of a.bin under the given folder of alice's site: it
	 * takes only the current bearer token, and its /token endpoint makes "fresh" the current one.
	 */
	private HttpServer oneDrive(String currentToken, String folder) throws Exception {
		// Token the server currently accepts; a /token request replaces it with fresh.
		AtomicReference<String> token = new AtomicReference<>(currentToken);
		Map<String, byte[]> files = new HashMap<>();
		for (String name : new String[] { "a0", "a1", "a2" }) {
			// Each chunk is stored under the first 22 Base64 characters of its name's MD5, with
			// '/' made '_'. It sits inside the given folder of the personal-site path that
			// getFileUrl builds.
			String hashed = Base64.getEncoder().encodeToString(DigestUtils.md5(name)).substring(0, 22).replace('/', '_');
			files.put("/personal/alice_example_com/" + folder + "/" + hashed,
					Files.readAllBytes(WORK.resolve("storage/sync/p1/" + name)));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Extracts the server-relative path from GetFileByServerRelativeUrl('...')/$value; an
			// unknown path gives 404.
			byte[] body = files.get(path.replaceAll(".*GetFileByServerRelativeUrl\\('(.*)'\\)/\\$value", "$1"));
			int status = body == null ? 404 : 200;
			if (path.equals("/token")) {
				token.set("fresh");
				body = "{\"access_token\": \"fresh\", \"refresh_token\": \"r2\"}".getBytes(StandardCharsets.UTF_8);
				status = 200;
			} else if (!("Bearer " + token.get()).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				status = 401;
			}
			// A length of -1 tells HttpServer that no body follows; it is used for every non-200
			// answer.
			exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(status == 200 ? body : new byte[0]);
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		// Points the token refresh at this server. PCHelperConstant reads the system property at
		// each call.
		System.setProperty("office365.token.url", url + "/token");
		insert("cloudCredentials", "{cloudId: 1, name: 'odb', cloudName: 'oneDrive'}");
		insert("user", "{_id: {$oid: '65a0000000000000000000a1'}, cloudId: 1, userName: 'alice'}");
		insert("userBackupPolicyMapping", "{cloudId: 1, user: {userName: 'alice', emailId: 'alice@example.com'}}");
		// The stored tokens start as stale with refresh token r1, and sharePointUrl points at this
		// server.
		insert("pciAuthorizationTokens", "{cloudId: 1, serviceAccount: true, userId: {$oid: '65a0000000000000000000a1'},"
				+ " cloudName: 'c1', accessToken: 'stale', refreshToken: 'r1', sharePointUrl: '" + url + "',"
				+ " cloudStorageType: {name: 'oneDrive'}}");
		// odbFolderName Sync becomes the first folder of the library layout path.
		mongoTemplate.getCollection("cloud").updateOne(new Document(),
				new Document("$set", new Document("odbFolderName", "Sync")));
		return server;
	}

	private void assertOneDriveServesFileA() throws Exception {
		byte[] body = mockMvc.perform(deviceDownload(REV_A, "odb")).andExpect(status().isOk())
				.andReturn().getResponse().getContentAsByteArray();
		assertArrayEquals(fileA, body);
	}

	@Test
	public void oneDriveServesTheLibraryLayout() throws Exception {
		// Server and stored token agree, so the chunks are served without a refresh.
		HttpServer server = oneDrive("stale", "Sync/p1");
		assertOneDriveServesFileA();
		server.stop(0);
	}

	@Test
	public void oneDriveRefreshesAStaleTokenAndStoresIt() throws Exception {
		// The server expects other, so the stored stale token draws 401 and forces a refresh.
		HttpServer server = oneDrive("other", "Sync/p1");
		assertOneDriveServesFileA();
		Document tokens = mongoTemplate.getCollection("pciAuthorizationTokens").find().first();
		// The refreshed tokens from the server's reply are written back to the stored record.
		assertEquals("fresh", tokens.getString("accessToken"));
		assertEquals("r2", tokens.getString("refreshToken"));
		server.stop(0);
	}

	@Test
	public void oneDriveFallsBackToTheOlderLayout() throws Exception {
		// The chunks exist only under Documents/Sync, the older layout, so the download must fall
		// back to it.
		HttpServer server = oneDrive("stale", "Documents/Sync");
		assertOneDriveServesFileA();
		// a chunk in neither layout is no stream, not the error answer's body
		ChunkFile chunkFile = new ChunkFile();
		chunkFile.setCloudStoragePath("p1");
		FileStatusElement status = new FileStatusElement();
		BackupFile backupFile = new BackupFile();
		backupFile.setFilePath("/docs/a.bin");
		// Same 507 status as the local storage refusals.
		assertNull(cloudRestoreService.downloadFile(restoreUtilService.getCloud(1), WORK.resolve("tmp").toString(),
				"missing", "alice", "dev1", "ZallaVia", chunkFile, true, backupFile, status, "odb"));
		assertEquals(507, status.getUploadStatuscode());
		server.stop(0);
	}

	@Test
	public void tokenElementNamesTheUserOfItsOwnCloud() {
		// A second cloud whose tokens record has no serviceAccount flag; the element must name
		// that cloud's own user, bob.
		insert("user", "{_id: {$oid: '65a0000000000000000000b2'}, cloudId: 2, userName: 'bob'}");
		insert("pciAuthorizationTokens", "{cloudId: 2, userId: {$oid: '65a0000000000000000000b2'},"
				+ " cloudStorageType: {name: 'oneDrive'}}");
		assertEquals("bob", restoreUtilService.getPCITokenElement(2, new org.bson.types.ObjectId("65a0000000000000000000b2"))
				.getUserName());
	}
}
