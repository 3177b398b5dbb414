/*
 * Gathers static helpers for a photo-print feature, together with a class that implements several
 * small callback interfaces. The XML helpers share one local cache. getXmlPath maps a remote URL
 * to a file. loadIcons and loadThemes download that file only when it is missing, getUpdateVersion
 * always downloads it again, and isProductInfoOutdated compares the parsed themes and server
 * version with JSON and a version string saved in preferences. writePageXml reads a cached page
 * template, fills each image frame from a photo list in document order and writes the result to a
 * file. The other helpers turn collections into arrays, check dates and times, decode UTF-8
 * sequences into chars and find HTTP user principals.
 */
package app.polaroid

import android.content.Context
import org.apache.http.auth.AuthState
import org.apache.http.client.UserTokenHandler
import app.codec.InvalidDataException
import app.config.ConfigRegistry
import app.config.ValueSupplier
import org.apache.http.HttpConnection
import org.apache.http.client.protocol.HttpClientContext
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import files.FileUtils
import org.apache.http.conn.ManagedHttpClientConnection
import app.model.BookPrice
import app.model.ContentItem
import app.model.StringPair
import app.print.PhotoInfo
import app.printsquare.PrimaryHelper
import app.printsquare.SecondaryHelper
import org.apache.http.protocol.HttpContext
import app.render.AppUtils
import app.render.StoragePaths
import app.render.UploadUtils
import app.scopes.ContextScope
import app.services.AppServices
import app.upload.UploadDialog
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.StringWriter
import java.security.Principal
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerConfigurationException
import javax.xml.transform.TransformerException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.json.JSONArray
import org.w3c.dom.Node
import org.xml.sax.SAXException

/**
 * On the instance side this serves as an executor factory, an HTTP user-token handler and a value
 * supplier; its constructors keep no state, so every instance behaves the same.
 */
class PolaroidUtils : ExecutorFactory, com.google.gson.internal.i_2<Any>, UserTokenHandler, ValueSupplier<Any> {
    companion object {
        /**
         * Copies a collection into a new array and uses size only as a first guess. If the
         * iterator yields fewer elements, the array is trimmed to the count read; if it yields
         * more, the array grows and is trimmed at the end. An empty collection, or one whose
         * iterator is empty at once, returns the shared EMPTY_ARRAY.
         */
        @JvmStatic
        fun toObjectArray(collection: Collection<*>): Array<Any?> {
            val size = collection.size
            if (size != 0) {
                val iterator = collection.iterator()
                if (iterator.hasNext()) {
                    var objects = arrayOfNulls<Any?>(size)
                    var i = 0
                    while (true) {
                        val next = i + 1
                        objects[i] = iterator.next()
                        if (next >= objects.size) {
                            if (!iterator.hasNext()) {
                                return objects
                            }
                            // grow by half, capped just below Int.MAX_VALUE
                            var newSize = (next * 3 + 1) ushr 1
                            if (newSize <= next) {
                                // Once next has reached the cap there is no larger size left to
                                // grow to.
                                if (next >= 2147483645) {
                                    throw OutOfMemoryError()
                                }
                                newSize = 2147483645
                            }
                            objects = objects.copyOf(newSize)
                        } else if (!iterator.hasNext()) {
                            // Trims the unused trailing slots when the iterator ends before the
                            // array is full.
                            return objects.copyOf(next)
                        }
                        i = next
                    }
                }
            }
            return EMPTY_ARRAY
        }

        @JvmField
        val INSTANCE = PolaroidUtils()

        @JvmField
        val INSTANCE_2 = PolaroidUtils()

        /**
         * A shared zero-length result; having no slots, it cannot carry state between callers.
         */
        @JvmField
        val EMPTY_ARRAY = arrayOfNulls<Any?>(0)

        @JvmField
        val bplistMagic = byteArrayOf(98, 112, 108, 105, 115, 116, 48, 48)

        @JvmStatic
        fun hasBplistHeader(data: ByteArray): Boolean {
            val dataLength = data.size
            val magicLength = bplistMagic.size
            if (dataLength < magicLength) {
                return false
            } else {
                var i = 0
                while (i < bplistMagic.size) {
                    if (data[i] != bplistMagic[i]) {
                        return false
                    }
                    ++i
                }
                return true
            }
        }

        @JvmStatic
        fun toTypedArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
            val size = collection.size
            var i = 0
            // An empty collection returns the caller's array itself, with slot 0 nulled when it
            // has one.
            if (size == 0) {
                if (array.size > 0) {
                    array[0] = null
                }
            } else {
                val iterator = collection.iterator()
                if (iterator.hasNext()) {
                    var result: Array<Any?> = if (size <= array.size) {
                        array
                    } else {
                        val componentType = array.javaClass.componentType
                        java.lang.reflect.Array.newInstance(componentType, size) as Array<Any?>
                    }

                    while (true) {
                        val next = i + 1
                        result[i] = iterator.next()
                        if (next >= result.size) {
                            if (!iterator.hasNext()) {
                                return result
                            }
                            // grow by half, capped just below Int.MAX_VALUE
                            var newSize = (next * 3 + 1) ushr 1
                            if (newSize <= next) {
                                if (next >= 2147483645) {
                                    throw OutOfMemoryError()
                                }
                                newSize = 2147483645
                            }
                            result = result.copyOf(newSize)
                        } else if (!iterator.hasNext()) {
                            // When the caller's array had spare room, the slot after the last
                            // element is set to null to mark the end. For example, 2 elements in a
                            // length-5 array leave index 2 null and indices 3 and 4 untouched.
                            if (result === array) {
                                array[next] = null
                                return array
                            } else {
                                return result.copyOf(next)
                            }
                        }
                        i = next
                    }
                }
                // Reached when size was nonzero but the iterator was empty at once; the caller's
                // array comes back with its first slot nulled, as in the empty case.
                if (array.size > 0) {
                    array[0] = null
                }
            }
            return array
        }

        @JvmStatic
        fun loadIcons(context: Context): ArrayList<StringPair> {
            val xmlUrl = "https://files.example//download/polaroid/icon/icon.xml"
            AppUtils.getServerUrl(context)
            val listIcon = ArrayList<StringPair>()
            val xmlPath = getXmlPath(xmlUrl)
            if (!androidx.lifecycle.NodeAndFile.exists(xmlPath)) {
                AppUtils.downloadFile(xmlUrl, xmlPath)
            }
            try {
                val fis = FileInputStream(xmlPath)
                val factory = DocumentBuilderFactory.newInstance()
                val builder = factory.newDocumentBuilder()
                val doc = builder.parse(fis)
                val root = doc.documentElement
                val nodeList = root.childNodes
                for (i in 0 until nodeList.length) {
                    val item = nodeList.item(i)
                    // Whitespace text nodes between elements are
                    // skipped.
                    if (item.nodeType == Node.ELEMENT_NODE && item.nodeName == "icon") {
                        val nodes = nodeList.item(i).childNodes
                        for (j in 0 until nodes.length) {
                            val node = nodes.item(j)
                            if (node.nodeType == Node.ELEMENT_NODE && node.nodeName == "item") {
                                val typeNode = node.attributes.getNamedItem("type")
                                if (typeNode.textContent == "icon") {
                                    val stringInfo = StringPair()
                                    val lastUpdateNode =
                                        node.attributes.getNamedItem("lastupdate")
                                    val lastUpdateValue = lastUpdateNode.textContent
                                    if (lastUpdateValue != null) {
                                        stringInfo.first = lastUpdateValue
                                    }
                                    val valueText = node.textContent
                                    if (valueText != null) {
                                        stringInfo.second = valueText
                                    }
                                    listIcon.add(stringInfo)
                                }
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: ParserConfigurationException) {
                e.printStackTrace()
            } catch (e: SAXException) {
                e.printStackTrace()
            }
            return listIcon
        }

        @JvmStatic
        fun getXmlPath(xmlUrl: String): String {
            val fileNameWithoutExt = AppUtils.getFileNameWithoutExtension(xmlUrl)
            return String.format("%s%s%s", StoragePaths.walletPhotoAltPath, fileNameWithoutExt, ".xml")
        }

        @JvmStatic
        fun isValidTime(hour: Int, minute: Int, second: Int): Boolean {
            if (hour in 0..23 && minute in 0..59 && second in 0..59) {
                return true
            }
            return false
        }

        @JvmStatic
        fun isValidDate(year: Int, month: Int, day: Int): Boolean {
            if (year in 1..9999 && month in 0..11) {
                val daysInMonth = Companion.daysInMonth[month]
                val monthDays = if (month == 1 && year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)
                ) daysInMonth + 1 else daysInMonth
                if (day in 1..monthDays) {
                    return true
                }
                return false
            }
            return false
        }

        @JvmStatic
        fun createScope(context: CoroutineContext): CoroutineScope {
            return ContextScope(
                if (context.get(Job.Key) == null) context.plus(Job(null)) else context
            )
        }

        @JvmStatic
        fun getAuthPrincipal(authState: AuthState): Principal? {
            var principal: Principal? = null
            val authScheme = authState.authScheme
            if (authScheme != null && authScheme.isConnectionBased() && authScheme.isComplete()) {
                val creds = authState.credentials
                if (creds != null) {
                    principal = creds.getUserPrincipal()
                }
            }
            return principal
        }

        // converts seconds since 1904-01-01 to a Date
        @JvmStatic
        fun toDateFrom1904(seconds: Long): Date {
            // Seconds become milliseconds first and are then shifted by the fixed offset between
            // the two epochs; the offset is negative because the 1904 origin comes before the Java
            // epoch.
            val epoch1970Millis = seconds * 1000L + -2082844800000L
            return Date(epoch1970Millis)
        }

        @JvmStatic
        @Throws(InvalidDataException::class)
        fun decodeTwoByteUtf8(b1: Byte, b2: Byte, chars: CharArray, pos: Int) {
            if (b1 < -62 || isNotContinuationByte(b2)) {
                throw InvalidDataException.invalidUtf8()
            }
            chars[pos] = (((b1.toInt() and 31) shl 6) or (b2.toInt() and 63)).toChar()
        }

        @JvmStatic
        fun isAsciiByte(b: Byte): Boolean = b >= 0

        @JvmStatic
        @Throws(InvalidDataException::class)
        fun decodeThreeByteUtf8(b1: Byte, b2: Byte, b3: Byte, chars: CharArray, pos: Int) {
            if (isNotContinuationByte(b2)
                || (b1.toInt() == -32 && b2 < -96)
                || (b1.toInt() == -19 && b2 >= -96)
                || isNotContinuationByte(b3)
            ) {
                throw InvalidDataException.invalidUtf8()
            }
            chars[pos] = (((b1.toInt() and 15) shl 12) or
                    ((b2.toInt() and 63) shl 6) or
                    (b3.toInt() and 63)).toChar()
        }

        @JvmStatic
        @Throws(InvalidDataException::class)
        fun decodeFourByteUtf8(b1: Byte, b2: Byte, b3: Byte, b4: Byte, chars: CharArray, pos: Int) {
            if (isNotContinuationByte(b2)
                || ((b2 + 112 + (b1.toInt() shl 28)) shr 30) != 0
                || isNotContinuationByte(b3)
                || isNotContinuationByte(b4)
            ) {
                throw InvalidDataException.invalidUtf8()
            }
            val codepoint = ((b1.toInt() and 7) shl 18) or
                    ((b2.toInt() and 63) shl 12) or
                    ((b3.toInt() and 63) shl 6) or
                    (b4.toInt() and 63)
            // 55232 is 0xD800 minus (0x10000 shr 10), which folds the U+10000 offset into one add.
            // For U+1F600 the high surrogate is 55232 + 125 = 0xD83D and the low one is 56320 +
            // 512 = 0xDE00.
            chars[pos] = ((codepoint ushr 10) + 55232).toChar()
            chars[pos + 1] = ((codepoint and 1023) + 56320).toChar()
        }

        @JvmStatic
        fun writePageXml(
            pathPageOut: String?,
            pathPageIn: String?,
            xmlPath: String?,
            photoList: ArrayList<PhotoInfo?>?
        ) {
            var str: String? = null
            var pageFile: FileInputStream? = null

            try {
                pageFile = FileInputStream(getXmlPath(xmlPath!!))
                val dbFactory = DocumentBuilderFactory.newInstance()
                val dBuilder = dbFactory.newDocumentBuilder()
                val doc = dBuilder.parse(pageFile)
                val root = doc.documentElement
                val nodeList = root.childNodes
                // Counts frames across all pages; it picks the photo for each frame and numbers
                // the file names.
                var imgCount = 0

                for (i in 0 until nodeList.length) {
                    if (nodeList.item(i).nodeType == Node.ELEMENT_NODE && nodeList.item(i).nodeName == "book") {
                        val nodes = nodeList.item(i).childNodes
                        for (j in 0 until nodes.length) {
                            if (nodes.item(j).nodeType == Node.ELEMENT_NODE && nodes.item(j).nodeName == "page") {
                                val page_nodes = nodes.item(j).childNodes
                                for (pageNodeIndex in 0 until page_nodes.length) {
                                    val node = page_nodes.item(pageNodeIndex)
                                    if (node.nodeType != Node.ELEMENT_NODE || node.nodeName != "imageFrame") {
                                        continue
                                    }

                                    val atrWidth = node.attributes.getNamedItem("width")
                                    val originalWidth = atrWidth.textContent.toFloat()
                                    val atrHeight = node.attributes.getNamedItem("height")
                                    val originalHeight = atrHeight.textContent.toFloat()
                                    val atrX = node.attributes.getNamedItem("x")
                                    val originalX = atrX.textContent.toFloat()
                                    val atrY =
                                        node.attributes.getNamedItem("y")
                                    val originalY = atrY.textContent.toFloat()
                                    val photoInfo = photoList!![imgCount]!!
                                    val imgNode = doc.createElement("image")
                                    // The upload name is zero-padded from the counter before it
                                    // advances, so the first frame gets pp_0000. plus the photo's
                                    // lower-cased extension. The src URL ends with the same name,
                                    // so the two agree.
                                    imgNode.setAttribute("filename", "pp_" + String.format(
                                        "%04d.",
                                        imgCount
                                    ) + photoInfo.fileExtension.lowercase(Locale.ENGLISH))
                                    val uploadFolder = UploadDialog.folder
                                    imgNode.setAttribute(
                                        "src", UploadUtils.buildUploadUrl(
                                            "https://uploads.example/PhotoStorage/",
                                            UploadDialog.folder
                                        )
                                                + "pp_" + String.format(
                                            "%04d.",
                                            imgCount
                                        ) + photoInfo.fileExtension.lowercase(Locale.ENGLISH)
                                    )
                                    imgNode.setAttribute(
                                        "src-width",
                                        photoInfo.width.toString()
                                    )
                                    imgNode.setAttribute(
                                        "src-height",
                                        photoInfo.height.toString()
                                    )
                                    // The crop box, in photo pixels, must fill the frame, so the
                                    // whole photo is scaled by frame size over crop size and
                                    // shifted by the scaled crop origin. For example, a 300-wide
                                    // frame at x 50 with cropLeft 100 and cropRight 400 gives a
                                    // scale of 1.0; a 1000-wide oriented photo is then placed 1000
                                    // wide at x -50.
                                    val scaleWidth: Float =
                                        originalWidth / (photoInfo.cropRight - photoInfo.cropLeft)
                                    val scaleHeight: Float =
                                        originalHeight / (photoInfo.cropBottom - photoInfo.cropTop)
                                    val width = photoInfo.orientedWidth * scaleWidth
                                    val height = photoInfo.orientedHeight * scaleHeight
                                    val x = originalX - photoInfo.cropLeft * scaleWidth
                                    val y: Float =
                                        originalY - photoInfo.cropTop * scaleHeight
                                    imgNode.setAttribute("x", x.toString())
                                    imgNode.setAttribute("y", y.toString())
                                    imgNode.setAttribute("width", width.toString())
                                    imgNode.setAttribute("height", height.toString())
                                    imgNode.setAttribute("angle", "0.0")
                                    // Only the exact right angles map to a rotate-flip value; any
                                    // other rotation, 0 included, is written as none.
                                    when (photoInfo.rotation) {
                                        90 -> imgNode.setAttribute("rotate-flip", "rotate90")
                                        180 -> imgNode.setAttribute("rotate-flip", "rotate180")
                                        270 -> imgNode.setAttribute("rotate-flip", "rotate270")
                                        else -> imgNode.setAttribute("rotate-flip", "none")
                                    }

                                    imgNode.setAttribute("align", "stretch")
                                    imgNode.setAttribute("filter", "color:none")
                                    node.appendChild(imgNode)
                                    val thumbNode = doc.createElement("thumbnail")
                                    // The number is read after the pre-increment, so thumbnails
                                    // count from one: the first frame's thumbnail is
                                    // 01_preview.jpg while its image is pp_0000. pathPageIn is
                                    // joined without a separator, so it must end with its own
                                    // slash.
                                    val cdata = doc.createCDATASection(
                                        String.format(
                                            "%s%s%02d_preview.%s",
                                            pathPageIn,
                                            "thumbnail/",
                                            ++imgCount,
                                            "jpg"
                                        )
                                    )
                                    thumbNode.appendChild(cdata)
                                    node.appendChild(thumbNode)
                                }
                            }
                        }
                    }
                }

                var transformer: Transformer? = null

                try {
                    val transformerFactory = TransformerFactory.newInstance()
                    transformer = transformerFactory.newTransformer()
                } catch (e: TransformerConfigurationException) {
                    e.printStackTrace()
                }

                // The transformer leaves out its own declaration, and a fixed UTF-8 declaration is
                // prepended below, so the header matches the UTF-8 bytes written at the end.
                transformer!!.setOutputProperty("omit-xml-declaration", "yes")
                transformer.setOutputProperty("indent", "yes")
                val writer = StringWriter()
                val out = StreamResult(writer)
                val source = DOMSource(doc)

                try {
                    transformer.transform(source, out)
                } catch (e: TransformerException) {
                    e.printStackTrace()
                }

                str = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + writer.toString()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: ParserConfigurationException) {
                e.printStackTrace()
            } catch (e: SAXException) {
                e.printStackTrace()
            }

            // Closed after the try so the stream is released whether parsing worked or failed; if
            // opening failed it is still null.
            if (pageFile != null) {
                try {
                    pageFile.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            // str stays null when reading or parsing failed; that skips the write and leaves any
            // existing output untouched.
            if (str == null) {
                return
            }
            try {
                val file = File(pathPageOut)
                if (!FileUtils.exists(file)) {
                    file.createNewFile()
                }

                // FileOutputStream truncates an existing file, so the output is fully replaced;
                // toByteArray encodes as UTF-8, matching the declared encoding.
                val fos = FileOutputStream(file)
                fos.write(str.toByteArray())
                fos.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        fun isNotContinuationByte(b: Byte): Boolean = b > -65

        @JvmStatic
        fun getUpdateVersion(context: Context): String {
            val xmlUrl = "https://files.example//download/polaroid/polaroid.xml"
            AppUtils.getServerUrl(context)
            val listColor = ArrayList<Any?>()
            val xmlPath = getXmlPath(xmlUrl)
            AppUtils.downloadFile(xmlUrl, xmlPath)
            try {
                val fis = FileInputStream(xmlPath)
                val factory = DocumentBuilderFactory.newInstance()
                val builder = factory.newDocumentBuilder()
                val doc = builder.parse(fis)
                val root = doc.documentElement
                val nodeList = root.childNodes
                for (i in 0 until nodeList.length) {
                    if (nodeList.item(i).nodeName == "update_version") {
                        return nodeList.item(i).textContent
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: ParserConfigurationException) {
                e.printStackTrace()
            } catch (e: SAXException) {
                e.printStackTrace()
            }
            return "0"
        }

        @JvmStatic
        fun loadThemes(context: Context): java.util.ArrayList<ContentItem> {
            val xmlUrl = "https://files.example//download/polaroid/polaroid.xml"
            AppUtils.getServerUrl(context)
            val listTheme = ArrayList<ContentItem>()
            val xmlPath = getXmlPath(xmlUrl)
            if (!androidx.lifecycle.NodeAndFile.exists(xmlPath)) {
                AppUtils.downloadFile(xmlUrl, xmlPath)
            }
            try {
                val fis = FileInputStream(xmlPath)
                val factory = DocumentBuilderFactory.newInstance()
                val builder = factory.newDocumentBuilder()
                val doc = builder.parse(fis)
                val root = doc.documentElement
                val nodeList = root.childNodes
                for (i in 0 until nodeList.length) {
                    val item = nodeList.item(i)
                    if (item.nodeType == Node.ELEMENT_NODE && item.nodeName == "theme") {
                        val sampleInfo = ContentItem()
                        val nodes = nodeList.item(i).childNodes
                        for (j in 0 until nodes.length) {
                            val node = nodes.item(j)
                            if (node.nodeType == Node.ELEMENT_NODE && node.nodeName == "category_no" && node.textContent != null) {
                                sampleInfo.categoryNo = node.textContent
                            }
                            if (node.nodeType == Node.ELEMENT_NODE && node.nodeName == "category_name" && node.textContent != null) {
                                sampleInfo.categoryName = node.textContent
                            }
                            if (node.nodeType == Node.ELEMENT_NODE && node.nodeName == "id" && node.textContent != null) {
                                sampleInfo.contentId = node.textContent
                            }
                            if (node.nodeType == Node.ELEMENT_NODE && node.nodeName == "name" && node.textContent != null) {
                                sampleInfo.contentName = node.textContent
                            }
                            if (node.nodeType == Node.ELEMENT_NODE && node.nodeName == "path" && node.textContent != null) {
                                sampleInfo.contentPath = node.textContent
                            }
                            // size is read as a Double and hot as an Int; every other field is
                            // copied as text.
                            if (node.nodeType == Node.ELEMENT_NODE && node.nodeName == "size") {
                                sampleInfo.contentSize = node.textContent.toDouble()
                            }
                            if (node.nodeType == Node.ELEMENT_NODE && node.nodeName == "version" && node.textContent != null) {
                                sampleInfo.contentVersion = node.textContent
                            }
                            if (node.nodeType == Node.ELEMENT_NODE && node.nodeName == "hot") {
                                sampleInfo.hotness = node.textContent.toInt()
                            }
                            if (node.nodeType == Node.ELEMENT_NODE && node.nodeName == "desc" && node.textContent != null) {
                                sampleInfo.description = node.textContent
                            }
                            if (node.nodeType == Node.ELEMENT_NODE && node.nodeName == "img" && node.textContent != null) {
                                sampleInfo.imageUrl = node.textContent
                            }
                            if (node.nodeType == Node.ELEMENT_NODE && node.nodeName == "xml" && node.textContent != null) {
                                sampleInfo.xmlUrl = node.textContent
                            }
                        }
                        listTheme.add(sampleInfo)
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: ParserConfigurationException) {
                e.printStackTrace()
            } catch (e: SAXException) {
                e.printStackTrace()
            }
            return listTheme
        }

        @JvmStatic
        fun isProductInfoOutdated(context: Context): Boolean {
            val updatedInfoList = ArrayList<ContentItem>()
            val localInfoList = ArrayList<ContentItem>()
            // Themes are read from the cached file before getUpdateVersion downloads it again, so
            // the compared list comes from the copy that existed before this call.
            localInfoList.addAll(loadThemes(context))
            val remoteInfoList = ArrayList<ContentItem>()
            var remoteData =
                AppUtils.getPrefString(context, "printPolaroid_updated_product_info")
            if (remoteData != null && remoteData != "") {
                // Malformed saved JSON is ignored and leaves the remote list empty or partial; an
                // empty list then counts as outdated below.
                try {
                    val json = JSONArray(remoteData)
                    var i = 0
                    while (i < json.length()) {
                        remoteInfoList.add(ContentItem(json.getJSONObject(i), 2))
                        i++
                    }
                } catch (e: Exception) {
                }
            }
            updatedInfoList.addAll(remoteInfoList)
            val latestVersion = getUpdateVersion(context)
            remoteData =
                AppUtils.getPrefString(context, "printPolaroid_updated_product_info_version")
            // No saved version means products were never stored, so an update is needed. A null
            // preference passes this test, fails at the !! inside the try below and also returns
            // true.
            if (remoteData == "") {
                return true
            }
            var localVersionFloat = 0.0f
            var remoteVersionFloat = 0.0f
            try {
                localVersionFloat = latestVersion.toFloat()
            } catch (e2: Exception) {
                return true
            }
            try {
                remoteVersionFloat = remoteData!!.toFloat()
            } catch (e2: Exception) {
                return true
            }
            // Versions compare as floats, so 1.2 and 1.20 count as equal while 1.2 and 1.3 do not.
            if (localVersionFloat != remoteVersionFloat) {
                return true
            }
            if (updatedInfoList.size <= 0) {
                return true
            }
            if (updatedInfoList.size != localInfoList.size) {
                return true
            }
            // Matching uses id plus category number, and only the first saved match for each local
            // theme is checked.
            for (productInfo1 in localInfoList) {
                var isSameProduct = false
                for (productInfo2 in updatedInfoList) {
                    if (productInfo1.contentId == productInfo2.contentId && productInfo1.categoryNo == productInfo2.categoryNo) {
                        if (productInfo1.contentVersion != productInfo2.contentVersion) {
                            return true
                        }
                        isSameProduct = true
                        break
                    }
                }
                if (!isSameProduct) {
                    return true
                }
                // Each theme's own XML must be cached as well; a theme whose xmlUrl maps to a
                // missing file makes the data outdated.
                val xmlPath = getXmlPath(productInfo1.xmlUrl)
                if (!androidx.lifecycle.NodeAndFile.exists(xmlPath)) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun savePhotoPrices(context: Context, prices: JSONArray) {
            AppUtils.setPrefString(
                context,
                "printPolaroidPhotoPrice",
                prices.toString()
            )
        }

        @JvmStatic
        fun getPhotoPrice(context: Context, size: String?): BookPrice? {
            try {
                val prices = AppUtils.getPrefString(context, "printPolaroidPhotoPrice")
                val pricesJson = JSONArray(prices)
                for (i in 0 until pricesJson.length()) {
                    if (size == pricesJson.getJSONObject(i).getString("size")) {
                        return BookPrice(pricesJson.getJSONObject(i))
                    }
                }
            } catch (e: Exception) {
            }
            return null
        }

        @JvmField
        var daysInMonth = intArrayOf(31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)

        @JvmField
        val primaryHelper = PrimaryHelper()

        @JvmField
        val secondaryHelper = SecondaryHelper()
    }

    constructor(context: com.google.gson.internal.c_2) {
    }

    constructor(i: Int, s: String, j: Int) {
    }

    override fun d(): Any {
        return com.google.gson.internal.h_2<Any, Any>()
    }

    /**
     * Reads the size from AppServices.supplier and converts it through Long to Int, so values
     * beyond the Int range are truncated.
     */
    override fun size(): Any {
        val current = ConfigRegistry.current
        return AppServices.supplier.size().longValue().toInt()
    }

    /**
     * Finds the user identity HttpClient ties to a pooled connection, so a connection is reused
     * only for the same user. The target host's authenticated principal comes first, then the
     * proxy's when the target gave none. If both are null, the local principal of the connection's
     * TLS session is used, which is the client certificate identity when one was presented.
     */
    override fun getUserToken(context: HttpContext): Any? {
        var principal: Principal?
        val clientContext = HttpClientContext.adapt(context)
        val targetAuthState = clientContext.getAttribute("http.auth.target-scope", AuthState::class.java)
        if (targetAuthState != null) {
            principal = getAuthPrincipal(targetAuthState)
            if (principal == null) {
                // The proxy state is checked only when a target auth state exists; with no target
                // state the code goes straight to the TLS check.
                val proxyAuthState = clientContext.getAttribute("http.auth.proxy-scope", AuthState::class.java)
                principal = getAuthPrincipal(proxyAuthState)
            }
        } else {
            principal = null
        }
        if (principal == null) {
            val connection = clientContext.getAttribute("http.connection", HttpConnection::class.java)
            // Only open managed connections expose an SSL session; getSSLSession is null on plain
            // connections, which leaves the result null.
            if (connection.isOpen() && connection is ManagedHttpClientConnection) {
                val session = connection.getSSLSession()
                if (session != null) {
                    principal = session.localPrincipal
                }
            }
        }
        return principal
    }

    constructor() {
    }

    /**
     * Builds a single-thread executor with an unbounded queue, so tasks run one at a time in
     * submission order and are never rejected for lack of room. allowCoreThreadTimeOut lets the
     * one thread exit after 60 idle seconds, so an idle executor holds no thread. The
     * unconfigurable wrapper stops callers from casting back to ThreadPoolExecutor to resize the
     * pool.
     */
    override fun createExecutor(i: Int): ExecutorService {
        val defaultThreadFactory = Executors.defaultThreadFactory()
        val threadPoolExecutor = ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, LinkedBlockingQueue(), defaultThreadFactory)
        threadPoolExecutor.allowCoreThreadTimeOut(true)
        return Executors.unconfigurableExecutorService(threadPoolExecutor)
    }
}
