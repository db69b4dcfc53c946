/*
 * Calls the bundled printer SDK's classes directly under Robolectric, against Bluetooth, USB and
 * network printer devices from the test stubs that record every byte received and answer queries
 * from their status and infoReply fields. Pipes are opened off the main thread and send info
 * queries as they open; openBluetooth discards those with takeNew so later checks see only a
 * command's own bytes. CPCL, ESCPOS, RFID, PrinterOperator and PrinterAssistant write through a
 * pipe, and results come back as SDK codes, 1 for success and 100xx or -99 otherwise, whose texts
 * ResultCode supplies. Images are checked by decoding them with ZXing and inflating with the LZO
 * library.
 */
package cn.obvonex.fabric.sdk

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import cn.obvonex.fabric.stubs.printer.BluetoothPrinterStandIn
import cn.obvonex.fabric.stubs.printer.LabelPrinterDevice
import cn.obvonex.fabric.stubs.printer.NetworkPrinterStandIn
import cn.obvonex.fabric.stubs.printer.UsbPrinterStandIn
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.sybero.sdk.R
import com.sybero.sdk.beans.ResultCode
import com.sybero.sdk.command.sender.CPCL
import com.sybero.sdk.command.sender.ESCPOS
import com.sybero.sdk.command.sender.PrinterAssistant
import com.sybero.sdk.command.sender.PrinterOperator
import com.sybero.sdk.command.sender.RFID
import com.sybero.sdk.command.status.PrinterStatus
import com.sybero.sdk.connection.BluetoothPipe
import com.sybero.sdk.connection.UsbPipe
import com.sybero.sdk.connection.UsbUtils
import com.sybero.sdk.connection.WifiPipe
import com.sybero.sdk.utils.Image.DSImageUtil
import com.sybero.sdk.utils.encoding.EncodingHandler
import java.util.concurrent.Executors
import org.anarres.lzo.LzoAlgorithm
import org.anarres.lzo.LzoLibrary
import org.anarres.lzo.lzo_uintp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** J20-J25: the vendored printer SDK's own jobs, through its classes and the printer stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrinterSdkTest {
    /**
     * A getter, so the application context is fetched on every use.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Pipes must not open on the main thread (10014). */
    private fun <T> offMain(work: () -> T): T = Executors.newSingleThreadExecutor().submit(work).get()

    /** A Bluetooth printer paired at its own address (each test its own, so no saved command info) and a pipe open to it. */
    private fun openBluetooth(address: String): Pair<LabelPrinterDevice, BluetoothPipe> {
        // Every test pairs at its own address, so no command info saved for an earlier printer
        // affects it.
        val printer = BluetoothPrinterStandIn.pair(address, "SDK-printer")
        val pipe = BluetoothPipe(context, address)
        assertEquals(1, offMain { pipe.open() })
        // Discards the query bytes sent while opening.
        printer.takeNew()
        return printer to pipe
    }

    /** The command-info query PrinterOperator sends for one info type. */
    private fun infoQuery(type: Int) = byteArrayOf(0x1A, 0x0D, 0x01, 0x00, (0x62 + type).toByte(), 0x00, 0x00, 0x00, 0x62, 0x00, type.toByte())

    /**
     * Takes Ints so values above 0x7F can be written without a cast on each one.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun j20_connectsOverBluetoothUsbAndNetwork() {
        // Opening sends the info queries for types 1, 0, 2, 3 and 4 in that order, back to back.
        val openQueries = listOf(1, 0, 2, 3, 4).map { infoQuery(it) }.reduce { a, b -> a + b }

        val bluetooth = BluetoothPrinterStandIn.pair("00:11:22:33:44:20", "SDK-printer")
        val pipe = BluetoothPipe(context, "00:11:22:33:44:20")
        assertEquals(1, offMain { pipe.open() })
        assertTrue(pipe.isConnected)
        assertArrayEquals(openQueries, bluetooth.received())
        // Closing must report the pipe as disconnected.
        pipe.close()
        assertFalse(pipe.isConnected)

        val usb = UsbPrinterStandIn.attach("/dev/bus/usb/001/020")
        val usbPipe = UsbPipe(context, usb.device)
        assertEquals(1, offMain { usbPipe.open() })
        // A USB open sends the same queries as a Bluetooth one.
        assertArrayEquals(openQueries, usb.printer.received())
        usbPipe.close()

        // The status query's command bytes are emptied in this copy of the SDK, so nothing asks a
        // network printer for its status and the open gives up with the Wi-Fi failure code.
        NetworkPrinterStandIn().use { network ->
            assertEquals(10006, offMain { WifiPipe(network.host(), network.port()).open() })
            // The network printer still gets the same open queries even though the open fails.
            assertArrayEquals(openQueries, network.printer.received())
        }
    }

    @Test
    fun j20_failedUsbChunkFailsTheWriteAndADeniedPermissionCanBeAskedAgain() {
        val usb = UsbPrinterStandIn.attach("/dev/bus/usb/001/021")
        val usbPipe = UsbPipe(context, usb.device)
        assertEquals(1, offMain { usbPipe.open() })
        // Over 16384 bytes go out in pieces; the printer's buffer fills during the second one.
        usb.printer.capacity = usb.printer.received().size + 20000
        // A single chunk that cannot be delivered makes the whole write return false.
        assertFalse(usbPipe.write(ByteArray(40000), 0, 40000))
        usbPipe.close()

        val denied = UsbPrinterStandIn.attach("/dev/bus/usb/001/022")
        // With permission revoked, asking for it goes through the permission broadcast.
        shadowOf(context.getSystemService(UsbManager::class.java)).revokePermission(denied.device, context.packageName)
        val answers = mutableListOf<Boolean>()
        repeat(2) {
            UsbUtils.getInstance(context).requestUsbDevicePermission(denied.device) { _, granted -> answers.add(granted) }
            // The broadcast answers the request as denied; idling the main looper delivers it to
            // the SDK's receiver.
            context.sendBroadcast(Intent("com.sybero.usb.permission").setPackage(context.packageName)
                .putExtra(UsbManager.EXTRA_DEVICE, denied.device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Both requests got their callback, so asking again after a denial still gets an answer.
        assertEquals(listOf(false, false), answers)
    }

    @Test
    fun j21_cpclLabelCommandsArriveAsBuilt() {
        val (printer, pipe) = openBluetooth("00:11:22:33:44:21")
        val cpcl = CPCL(pipe)
        // setLabelStart(203, 240, 2) shows up as "! 0 203 203 240 2": the resolution written
        // twice, then height and copies.
        assertTrue(cpcl.setLabelStart(203, 240, 2))
        cpcl.setLabelWidth(320)
        // The rotation 90 picks the TEXT90 command, and font and size come before the x and y.
        cpcl.printText(8, 16, 90, 4, 1, "R-21")
        cpcl.printCode128(8, 60, 1, 50, "B24-0021")
        cpcl.printQRCode(200, 60, 4, "Q", "https://x/r/21")
        cpcl.setAlignment("center")
        cpcl.setLabelEnd()
        assertEquals(
            "! 0 203 203 240 2\nPAGE-WIDTH 320\nTEXT90 4 1 8 16 R-21\nBARCODE 128 1 2 50 8 60 B24-0021\n" +
                "BARCODE QR 200 60 M 2 U 4\nQA,https://x/r/21\nENDQR\nCENTER\nPRINT\n",
            LabelPrinterDevice.printable(printer.takeNew()),
        )
    }

    @Test
    fun j22_escPosCommandsArriveAsBuilt() {
        val (printer, pipe) = openBluetooth("00:11:22:33:44:22")
        val escpos = ESCPOS(pipe)
        assertTrue(escpos.printText("卷A", 16, 300))
        assertEquals(1, escpos.printCode128('B', "AB12"))
        assertEquals(1, escpos.setCharacterSize(1, 2))
        assertEquals(1, escpos.printFeedLines(3))
        // Size 8 is refused with 10002, the parameter-incorrect code in the table below.
        assertEquals(10002, escpos.setCharacterSize(8, 0))
        assertArrayEquals(
            bytes(0x1B, 0x4A, 0xFF, 0x1B, 0x4A, 0x2D, 0x1B, 0x24, 0x10, 0x00, 0xBE, 0xED, 0x41,
                0x1D, 0x6B, 0x49, 0x06, 0x7B, 0x42, 0x41, 0x42, 0x31, 0x32, 0x1D, 0x21, 0x12, 0x1B, 0x64, 0x03),
            printer.takeNew(),
        )
    }

    @Test
    fun j23_statusQueryAndItsDescriptions() {
        val (printer, pipe) = openBluetooth("00:11:22:33:44:23")
        val operator = PrinterOperator.getPrinterOperator(pipe)
        // The default status reply counts as ready.
        val ready = PrinterStatus(operator.getPrinterStatus(false))
        assertTrue(ready.isReady)
        val s = { id: Int -> context.getString(id) }
        // The description is made of sections joined by "|", and the last item of the first
        // section loses its trailing comma.
        assertEquals(
            s(R.string.RS_MSG_MAIN_STATUS) + s(R.string.RS_MSG_DEVICE_IDLE) + s(R.string.RS_MSG_PRINTER_NO_DATA) + s(R.string.RS_MSG_NO_RFID_MODULE).trimEnd(',') +
                "|" + s(R.string.RS_MSG_WARNING_STATUS) + s(R.string.RS_MSG_NO_WARNING) +
                "|" + s(R.string.RS_MSG_ERROR_STATUS) + s(R.string.RS_MSG_NO_WARNING) +
                "|" + s(R.string.RS_MSG_PAPER_TYPE_LABEL) + "|" + s(R.string.RS_MSG_PRINT_MODE_THERMAL) + "|" + s(R.string.RS_MSG_CUTTER_OFF) +
                "|" + s(R.string.RS_MSG_PEELER_OFF) + "|" + s(R.string.RS_MSG_SENSOR_REFLECTION) + "|" + s(R.string.RS_MSG_VOLTAGE_NORMAL),
            ready.getDesc(context),
        )

        // Out of paper, paper nearly out and the head raised: not ready, and each is named.
        printer.status = bytes(0x31, 0x00, 0x0E, 0x01)
        // Reads the new status bytes set just above.
        val fault = PrinterStatus(operator.getPrinterStatus(false))
        assertFalse(fault.isReady)
        assertEquals(s(R.string.RS_MSG_WARNING_STATUS) + s(R.string.RS_MSG_PAPER_WILL_RUN_OUT).trimEnd(','), fault.warningStatus.getDesc(context))
        assertEquals(
            s(R.string.RS_MSG_ERROR_STATUS) + s(R.string.RS_MSG_ERROR_LACK_PAPER) + s(R.string.RS_MSG_ERROR_PRINTER_UP).trimEnd(','),
            fault.errorStatus.getDesc(context),
        )

        // Every result code paired with its string resource, with -99 as the unknown-error text.
        val codes = mapOf(
            1 to R.string.RS_MSG_SUCCESS, 10001 to R.string.RS_MSG_ERROR_SEND_FAIL, 10002 to R.string.RS_MSG_ERROR_PARAMETER_INCORRECT,
            10003 to R.string.RS_MSG_ERROR_INIT_FAIL, 10004 to R.string.RS_MSG_ERROR_NO_WIFI_HARDWARE_SUPPORT,
            10005 to R.string.RS_MSG_ERROR_NO_WIFI_PERMISSION, 10006 to R.string.RS_MSG_ERROR_WIFI_CONNECT_FAIL,
            10007 to R.string.RS_MSG_ERROR_NO_BLUETOOTH_HARDWARE_SUPPORT, 10008 to R.string.RS_MSG_ERROR_NO_BLUETOOTH_PERMISSION,
            10009 to R.string.RS_MSG_ERROR_BLUETOOTH_CONNECT_FAIL, 10010 to R.string.RS_MSG_ERROR_NO_USB_HARDWARE_SUPPORT,
            10011 to R.string.RS_MSG_ERROR_NO_USB_PERMISSION, 10012 to R.string.RS_MSG_ERROR_USB_ENUM_FAIL,
            10013 to R.string.RS_MSG_ERROR_USB_CONNECT_FAIL, 10014 to R.string.RS_MSG_ERROR_IN_MAIN_THREAD,
            10015 to R.string.RS_MSG_ERROR_FIRMWARE_NOT_SUPPORTED, 10016 to R.string.RS_MSG_ERROR_RFID_READ_FAIL,
            10017 to R.string.RS_MSG_ERROR_RFID_WRITE_FAIL, 10018 to R.string.RS_MSG_ERROR_RFID_READ_EPC_FAIL, -99 to R.string.RS_MSG_ERROR_UNKNOWN,
        )
        // The code goes into the message so a mismatch names which code failed.
        codes.forEach { (code, text) -> assertEquals("code $code", s(text), ResultCode.getMessage(code)) }
    }

    @Test
    fun j23_infoQueriesWithShortOrMissingReplies() {
        val (printer, pipe) = openBluetooth("00:11:22:33:44:26")
        val operator = PrinterOperator.getPrinterOperator(pipe)
        // Control transfers are USB's: over Bluetooth they give no data, so the answers are empty.
        assertEquals("", operator.getPrinterFirmwareVersionTimeCtl())
        // The other control-transfer queries come back empty as well.
        assertEquals("", operator.getPrinterMachineNumberCtl())
        assertEquals("", operator.getPrinterManufacturerAndModelCtl())

        // A 12-byte version reply: the header, then two bytes of version.
        printer.status = bytes(0x1A, 0x0D, 0x04, 0x00, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x02)
        // The reply's last two bytes, 0x01 and 0x02, are printed as hex digits, giving "0102".
        assertEquals("0102", operator.getPrinterFirmwareVersion1A())

        // Command info whose text arrives in the same read as its header.
        val json = "{\"values\":[\"1\"]}".toByteArray()
        // The header's length field is the JSON length plus 2, and the operator returns exactly
        // the JSON text.
        printer.infoReply = bytes(0x1A, 0x0D, json.size + 2, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00) + json
        assertEquals(String(json), operator.getPrinterCommandInfo(1))
    }

    @Test
    fun j24_barcodeImagesBandsAndTheCompressedBitmap() {
        fun decode(code: Bitmap): String {
            // The codes are drawn black on transparent with no margin; read them on white paper.
            val paper = DSImageUtil.placeBitmapOnCanvas(code.width + 40, code.height + 40, code, 20, 20)
            // Copies the padded bitmap's pixels into the array RGBLuminanceSource reads.
            val pixels = IntArray(paper.width * paper.height)
            paper.getPixels(pixels, 0, paper.width, 0, 0, paper.width, paper.height)
            // Throws if ZXing finds no code, which fails the test.
            return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(paper.width, paper.height, pixels)))).text
        }
        // The QR image must decode back to the text it was made from.
        assertEquals("https://x/r/24", decode(EncodingHandler.createQRCode("https://x/r/24", 200, true)))
        // The Code 128 image must decode back to the roll number.
        assertEquals("B24-0024", decode(EncodingHandler.createCode128(240, 60, "B24-0024")!!))

        // 20 x 3 pixels, dark at (0,0) and (19,2): 3 bytes a row, bands of 2 rows.
        val image = Bitmap.createBitmap(20, 3, Bitmap.Config.ARGB_8888)
        // A white background so that only the two set pixels count as dark.
        image.eraseColor(Color.WHITE)
        image.setPixel(0, 0, Color.BLACK)
        image.setPixel(19, 2, Color.BLACK)
        // The 2 is the band height, so the 3 rows split into a band of 2 rows and a band of 1.
        val bands = DSImageUtil.getSegmentsImagePartList(image, 384, 2, 128, 1, false)
        assertEquals(listOf(0 to 2, 1 to 1), bands.map { it.index to it.height })
        // Pixel (0,0) is the top bit of row 0's first byte, 0x80, and row 1 is all zero.
        assertArrayEquals(bytes(0x80, 0, 0, 0, 0, 0), bands[0].data)
        // Pixel 19 is in the third byte, 19 - 16 = 3 bits from its top bit, so that byte is 0x10.
        assertArrayEquals(bytes(0, 0, 0x10), bands[1].data)

        // The compressed path: position, a header with both lengths, then LZO1X data that the
        // served LZO package inflates back to width, height and the rows.
        val (printer, pipe) = openBluetooth("00:11:22:33:44:24")
        // Prints the same 20×3 image with compression on.
        assertEquals(1, ESCPOS(pipe).printBitmap(image, 8, 0, true, 1))
        val sent = printer.takeNew()
        // The first ten bytes are the position and image header sent ahead of the lengths.
        assertArrayEquals(bytes(0x1B, 0x4A, 0x00, 0x1B, 0x24, 0x08, 0x00, 0x10, 0xFF, 0x00), sent.copyOfRange(0, 10))
        // The compressed length sits at offset 10; the compressed data itself starts at offset 18.
        val compressedLength = sent[10].toInt()
        // 9 is the raw row data: 3 bytes a row times 3 rows.
        assertEquals(9, sent[14].toInt())
        // 13 bytes: width 3 bytes and height 3 rows as two 2-byte little-endian values, plus the 9
        // row bytes.
        val inflated = ByteArray(13)
        val inflatedLength = lzo_uintp(inflated.size)
        LzoLibrary.getInstance().newDecompressor(LzoAlgorithm.LZO1X, null)
            .decompress(sent, 18, compressedLength, inflated, 0, inflatedLength)
        // The inflated rows match the bands above: 0x80 first in row 0 and 0x10 last in row 2.
        assertArrayEquals(bytes(3, 0, 3, 0, 0x80, 0, 0, 0, 0, 0, 0, 0, 0x10), inflated)
        // Nothing is sent after the compressed data.
        assertEquals(18 + compressedLength, sent.size)
    }

    @Test
    fun j25_rfidAndPrinterAssistantReportThatThePrinterHasNoRfidModule() {
        val (_, pipe) = openBluetooth("00:11:22:33:44:25")
        val rfid = RFID(pipe)
        // Reading into a 12-byte buffer fails with 10016, the RFID read-failure code.
        assertEquals(10016, rfid.readData(ByteArray(12), null, null))
        // Reading with an 8-byte buffer as the last argument fails with 10015, the
        // firmware-not-supported code.
        assertEquals(10015, rfid.readData(null, null, ByteArray(8)))
        assertFalse(rfid.setEpc("E2000017", ""))
        // -1 is what the read power gives back on this printer.
        assertEquals(-1, rfid.readPower)
        // A reply with a 130-byte User record (type 2): its length byte reads as 130, not -126.
        val user = ByteArray(130)
        // Six zero bytes, then type 2 and length 130, then 130 bytes counting up from 0.
        val reply = ByteArray(6) + bytes(2, 130) + ByteArray(130) { it.toByte() }
        assertEquals(1, rfid.parseReadResponse(reply, null, null, user))
        // The user buffer receives exactly the 130 bytes after the 8-byte header.
        assertArrayEquals(reply.copyOfRange(8, 138), user)

        val assistant = PrinterAssistant.getPrinterAssistant(pipe)
        // The assistant cannot enter smart mode, so the mode stays off and both queries return
        // null.
        assertFalse(assistant.enterSmartPrinterAssistantMode())
        assertFalse(assistant.isSmartModeEnabled)
        assertNull(assistant.key3)
        assertNull(assistant.getPrinterInfoJson(null))
    }
}
