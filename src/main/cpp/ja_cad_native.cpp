// The native CAD engine (JNI) on Open CASCADE: STEP to .jacad conversion, exact collision scans
// and the Part 21 index proof of the large-model engine.
#include <jni.h>
#include <zlib.h>

#include <algorithm>
#include <atomic>
#include <cctype>
#include <chrono>
#include <cmath>
#include <cstdint>
#include <cstdio>
#include <cstring>
#include <fstream>
#include <iterator>
#include <mutex>
#include <set>
#include <stdexcept>
#include <string>
#include <vector>

#include <BRepAlgoAPI_Common.hxx>
#include <BRepBndLib.hxx>
#include <BRepGProp.hxx>
#include <BRepMesh_IncrementalMesh.hxx>
#include <BRep_Tool.hxx>
#include <Bnd_Box.hxx>
#include <GProp_GProps.hxx>
#include <Message.hxx>
#include <Message_Messenger.hxx>
#include <Message_PrinterOStream.hxx>
#include <Poly_Triangulation.hxx>
#include <STEPCAFControl_Reader.hxx>
#include <STEPControl_Reader.hxx>
#include <STEPControl_Writer.hxx>
#include <Standard_Failure.hxx>
#include <TCollection_AsciiString.hxx>
#include <TDataStd_Name.hxx>
#include <TDF_LabelSequence.hxx>
#include <TDocStd_Document.hxx>
#include <TopExp_Explorer.hxx>
#include <TopoDS.hxx>
#include <TopoDS_Face.hxx>
#include <XCAFApp_Application.hxx>
#include <XCAFDoc_DocumentTool.hxx>
#include <XCAFDoc_ShapeTool.hxx>

namespace {

// A Java exception is already pending; unwind to the JNI entry without touching JNI again.
struct JavaPending {};

// OCCT's STEP translators keep process-wide state, so one read or write runs at a time.
std::mutex occtLock;
std::atomic<bool> collisionCancel(false);

// Reports a stage through the Java object's own nativeProgress(int, String).
struct Progress {
    JNIEnv* env;
    jobject target;
    jmethodID method;
    Progress(JNIEnv* e, jobject t) : env(e), target(t), method(nullptr) {
        if (target != nullptr) {
            jclass type = env->GetObjectClass(target);
            method = env->GetMethodID(type, "nativeProgress", "(ILjava/lang/String;)V");
            env->DeleteLocalRef(type);
            if (env->ExceptionCheck()) throw JavaPending();
        }
    }
    void operator()(int percent, const std::string& label) const {
        if (method == nullptr) return;
        jstring text = env->NewStringUTF(label.c_str());
        if (text == nullptr) throw JavaPending();
        env->CallVoidMethod(target, method, percent, text);
        env->DeleteLocalRef(text);
        if (env->ExceptionCheck()) throw JavaPending();
    }
};

// Java strings are UTF-16; this gives standard UTF-8 (JNI's own form is modified UTF-8).
std::string utf8(JNIEnv* env, jstring value) {
    std::string out;
    if (value == nullptr) return out;
    const jsize length = env->GetStringLength(value);
    const jchar* chars = env->GetStringChars(value, nullptr);
    if (chars == nullptr) throw JavaPending();
    for (jsize i = 0; i < length; i++) {
        uint32_t c = chars[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < length && chars[i + 1] >= 0xDC00 && chars[i + 1] < 0xE000) {
            c = 0x10000 + ((c - 0xD800) << 10) + (chars[++i] - 0xDC00);
        } else if (c >= 0xD800 && c < 0xE000) {
            c = 0xFFFD;
        }
        if (c < 0x80) out += char(c);
        else if (c < 0x800) { out += char(0xC0 | (c >> 6)); out += char(0x80 | (c & 0x3F)); }
        else if (c < 0x10000) { out += char(0xE0 | (c >> 12)); out += char(0x80 | ((c >> 6) & 0x3F)); out += char(0x80 | (c & 0x3F)); }
        else { out += char(0xF0 | (c >> 18)); out += char(0x80 | ((c >> 12) & 0x3F)); out += char(0x80 | ((c >> 6) & 0x3F)); out += char(0x80 | (c & 0x3F)); }
    }
    env->ReleaseStringChars(value, chars);
    return out;
}

std::string jsonString(const std::string& value) {
    std::string out = "\"";
    for (unsigned char c : value) {
        if (c == '"') out += "\\\"";
        else if (c == '\\') out += "\\\\";
        else if (c < 0x20) { char buffer[8]; std::snprintf(buffer, sizeof buffer, "\\u%04x", c); out += buffer; }
        else out += char(c);
    }
    return out + "\"";
}

std::string jsonNumber(double value) {
    if (!std::isfinite(value)) return "0";
    char buffer[32];
    std::snprintf(buffer, sizeof buffer, "%.9g", value);
    return buffer;
}

// SHA-256 (FIPS 180-4) of a whole file, as lowercase hex.
struct Sha256 {
    uint32_t h[8] = {0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19};
    unsigned char block[64];
    size_t used = 0;
    uint64_t bits = 0;
    static uint32_t rotr(uint32_t x, int n) { return (x >> n) | (x << (32 - n)); }
    void compress() {
        static const uint32_t k[64] = {
            0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
            0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
            0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
            0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
            0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
            0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
            0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
            0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2};
        uint32_t w[64];
        for (int i = 0; i < 16; i++)
            w[i] = uint32_t(block[4 * i]) << 24 | uint32_t(block[4 * i + 1]) << 16 | uint32_t(block[4 * i + 2]) << 8 | block[4 * i + 3];
        for (int i = 16; i < 64; i++)
            w[i] = w[i - 16] + (rotr(w[i - 15], 7) ^ rotr(w[i - 15], 18) ^ (w[i - 15] >> 3)) + w[i - 7] +
                   (rotr(w[i - 2], 17) ^ rotr(w[i - 2], 19) ^ (w[i - 2] >> 10));
        uint32_t a = h[0], b = h[1], c = h[2], d = h[3], e = h[4], f = h[5], g = h[6], hh = h[7];
        for (int i = 0; i < 64; i++) {
            uint32_t t1 = hh + (rotr(e, 6) ^ rotr(e, 11) ^ rotr(e, 25)) + ((e & f) ^ (~e & g)) + k[i] + w[i];
            uint32_t t2 = (rotr(a, 2) ^ rotr(a, 13) ^ rotr(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
            hh = g; g = f; f = e; e = d + t1; d = c; c = b; b = a; a = t1 + t2;
        }
        h[0] += a; h[1] += b; h[2] += c; h[3] += d; h[4] += e; h[5] += f; h[6] += g; h[7] += hh;
    }
    void update(const unsigned char* data, size_t length) {
        bits += uint64_t(length) * 8;
        for (size_t i = 0; i < length; i++) {
            block[used++] = data[i];
            if (used == 64) { compress(); used = 0; }
        }
    }
    std::string hex() {
        const uint64_t total = bits;
        const unsigned char one = 0x80, zero = 0;
        update(&one, 1);
        while (used != 56) update(&zero, 1);
        for (int i = 7; i >= 0; i--) { block[used++] = (unsigned char)(total >> (8 * i)); }
        compress();
        char out[65];
        for (int i = 0; i < 8; i++) std::snprintf(out + 8 * i, 9, "%08x", h[i]);
        return std::string(out, 64);
    }
};

std::string fileSha256(const std::string& path) {
    std::ifstream in(path, std::ios::binary);
    if (!in) throw std::runtime_error("STEP-bestand kan niet worden geopend: " + path);
    Sha256 sha;
    std::vector<char> buffer(1 << 16);
    while (in) {
        in.read(buffer.data(), buffer.size());
        sha.update(reinterpret_cast<const unsigned char*>(buffer.data()), size_t(in.gcount()));
    }
    return sha.hex();
}

struct SolidEntry {
    TopoDS_Shape shape;
    std::string name;
};

std::string labelName(const TDF_Label& label) {
    Handle(TDataStd_Name) name;
    if (label.IsNull() || !label.FindAttribute(TDataStd_Name::GetID(), name)) return "";
    // Without a replacement character the conversion gives UTF-8.
    return TCollection_AsciiString(name->Get()).ToCString();
}

void addSolids(const TopoDS_Shape& shape, const std::string& name, std::vector<SolidEntry>& out) {
    for (TopExp_Explorer it(shape, TopAbs_SOLID); it.More(); it.Next()) out.push_back({it.Current(), name});
}

// Walks the XCAF assembly tree depth first; each part's solids carry the product name (or the
// instance name when the product has none), placed by the composed instance locations.
void collectLabel(const TDF_Label& label, const TopLoc_Location& placement, const std::string& inherited,
                  std::vector<SolidEntry>& out) {
    TDF_Label target = label;
    TopLoc_Location location = placement;
    std::string name = labelName(label);
    if (XCAFDoc_ShapeTool::IsReference(label)) {
        XCAFDoc_ShapeTool::GetReferredShape(label, target);
        location = placement * XCAFDoc_ShapeTool::GetLocation(label);
        const std::string product = labelName(target);
        if (!product.empty()) name = product;
    }
    if (name.empty()) name = inherited;
    if (XCAFDoc_ShapeTool::IsAssembly(target)) {
        TDF_LabelSequence components;
        XCAFDoc_ShapeTool::GetComponents(target, components);
        for (Standard_Integer i = 1; i <= components.Length(); i++) collectLabel(components.Value(i), location, name, out);
        return;
    }
    addSolids(XCAFDoc_ShapeTool::GetShape(target).Moved(location), name, out);
}

// The one place that reads a STEP and numbers its solids: the converter, the collision scan and
// the index proof all see the same solids in the same order. Unnamed solids become "Solid <i+1>".
std::vector<SolidEntry> readStepSolids(const std::string& path, bool withNames) {
    std::vector<SolidEntry> solids;
    std::lock_guard<std::mutex> guard(occtLock);
    if (withNames) {
        Handle(TDocStd_Document) document;
        Handle(XCAFApp_Application) application = XCAFApp_Application::GetApplication();
        application->NewDocument("MDTV-XCAF", document);
        STEPCAFControl_Reader reader;
        reader.SetNameMode(true);
        reader.SetColorMode(false);
        reader.SetLayerMode(false);
        if (reader.ReadFile(path.c_str()) != IFSelect_RetDone) {
            application->Close(document);
            throw std::runtime_error("STEP-bestand kan niet worden gelezen (geen geldige ISO 10303-21-inhoud).");
        }
        // A file without transferable shapes ends as "no solids" below.
        reader.Transfer(document);
        Handle(XCAFDoc_ShapeTool) tool = XCAFDoc_DocumentTool::ShapeTool(document->Main());
        TDF_LabelSequence roots;
        tool->GetFreeShapes(roots);
        for (Standard_Integer i = 1; i <= roots.Length(); i++) collectLabel(roots.Value(i), TopLoc_Location(), "", solids);
        application->Close(document);
    } else {
        STEPControl_Reader reader;
        if (reader.ReadFile(path.c_str()) != IFSelect_RetDone)
            throw std::runtime_error("STEP-bestand kan niet worden gelezen (geen geldige ISO 10303-21-inhoud).");
        reader.TransferRoots();
        for (Standard_Integer i = 1; i <= reader.NbShapes(); i++) addSolids(reader.Shape(i), "", solids);
    }
    if (solids.empty()) throw std::runtime_error("Het STEP-bestand bevat geen solids.");
    for (size_t i = 0; i < solids.size(); i++)
        if (solids[i].name.empty()) solids[i].name = "Solid " + std::to_string(i + 1);
    return solids;
}

void putU32(std::string& out, uint32_t value) {
    for (int i = 0; i < 4; i++) out += char((value >> (8 * i)) & 0xFF);
}

/*
 * .jacad = gzip (zlib gzopen/gzwrite) of:
 *   bytes 0..7   "JACD1" 0 0 0
 *   bytes 8..11  metadata length N, uint32 little-endian
 *   N bytes      UTF-8 JSON metadata
 *   the rest     the mesh section, little-endian
 * model metadata: {"format":"JACD1","sourceHash":"<sha256 of the STEP, lowercase hex>","title":...,
 *   "units":"mm","solidCount":k,"meshBytes":M,
 *   "solids":[{"index":i,"name":"...","vertexOffset":<byte offset from the start of the mesh
 *              section>,"vertexCount":n,"indexOffset":<byte offset>,"triangleCount":t,
 *              "bbox":[xmin,ymin,zmin,xmax,ymax,zmax]}, ...]}
 *   per solid in the mesh section: n vertices as float32 x,y,z, then t triangles as 3 uint32
 *   each (indices into that solid's vertices).
 * collision result metadata: {"format":"JACD1","kind":"collision","sourceHash":<hash>,
 *   "title":<name>,"scanPartial":bool,"nextIndex":<pair index to start the next batch from>,
 *   "pairsChecked":c,"pairsTotal":p,"solidCount":k,
 *   "collisions":[{"a":i,"aName":"...","b":j,"bName":"...","volume":v}, ...],"meshBytes":0}
 *   (no mesh section)
 * "sourceHash" stays within the first bytes of the metadata: readers look only at the first 8 KiB.
 */
void writeJacad(const std::string& path, const std::string& metadata, const std::string& mesh) {
    std::string head("JACD1\0\0\0", 8);
    putU32(head, uint32_t(metadata.size()));
    gzFile file = gzopen(path.c_str(), "wb6");
    if (file == nullptr) throw std::runtime_error("Modelbestand kan niet worden geschreven: " + path);
    bool ok = gzwrite(file, head.data(), unsigned(head.size())) == int(head.size()) &&
              gzwrite(file, metadata.data(), unsigned(metadata.size())) == int(metadata.size());
    for (size_t at = 0; ok && at < mesh.size(); at += 1u << 20) {
        const unsigned part = unsigned(std::min<size_t>(mesh.size() - at, 1u << 20));
        ok = gzwrite(file, mesh.data() + at, part) == int(part);
    }
    if (gzclose(file) != Z_OK || !ok) {
        std::remove(path.c_str());
        throw std::runtime_error("Modelbestand kan niet volledig worden geschreven: " + path);
    }
}

void putFloat(std::string& out, double value) {
    const float f = float(value);
    uint32_t bits;
    std::memcpy(&bits, &f, 4);
    putU32(out, bits);
}

// Meshes one solid and appends its vertices and triangles to the mesh section; returns the
// solid's metadata entry.
std::string meshSolid(size_t index, const SolidEntry& solid, std::string& mesh) {
    Bnd_Box box;
    BRepBndLib::AddOptimal(solid.shape, box, false, false);
    double bounds[6] = {0, 0, 0, 0, 0, 0};
    if (!box.IsVoid()) box.Get(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]);
    const double diagonal = std::sqrt((bounds[3] - bounds[0]) * (bounds[3] - bounds[0]) +
                                      (bounds[4] - bounds[1]) * (bounds[4] - bounds[1]) +
                                      (bounds[5] - bounds[2]) * (bounds[5] - bounds[2]));
    BRepMesh_IncrementalMesh mesher(solid.shape, std::max(diagonal * 0.002, 1e-4), false, 0.3, false);
    std::string vertices, triangles;
    uint32_t vertexCount = 0, triangleCount = 0;
    for (TopExp_Explorer it(solid.shape, TopAbs_FACE); it.More(); it.Next()) {
        const TopoDS_Face& face = TopoDS::Face(it.Current());
        TopLoc_Location location;
        Handle(Poly_Triangulation) triangulation = BRep_Tool::Triangulation(face, location);
        if (triangulation.IsNull()) continue;
        const gp_Trsf placement = location.Transformation();
        for (Standard_Integer i = 1; i <= triangulation->NbNodes(); i++) {
            const gp_Pnt point = triangulation->Node(i).Transformed(placement);
            putFloat(vertices, point.X()); putFloat(vertices, point.Y()); putFloat(vertices, point.Z());
        }
        const bool reversed = face.Orientation() == TopAbs_REVERSED;
        for (Standard_Integer i = 1; i <= triangulation->NbTriangles(); i++) {
            Standard_Integer n1, n2, n3;
            triangulation->Triangle(i).Get(n1, n2, n3);
            if (reversed) std::swap(n2, n3);
            putU32(triangles, vertexCount + uint32_t(n1 - 1));
            putU32(triangles, vertexCount + uint32_t(n2 - 1));
            putU32(triangles, vertexCount + uint32_t(n3 - 1));
            triangleCount++;
        }
        vertexCount += uint32_t(triangulation->NbNodes());
    }
    const size_t vertexOffset = mesh.size();
    mesh += vertices;
    const size_t indexOffset = mesh.size();
    mesh += triangles;
    std::string entry = "{\"index\":" + std::to_string(index) + ",\"name\":" + jsonString(solid.name) +
        ",\"vertexOffset\":" + std::to_string(vertexOffset) + ",\"vertexCount\":" + std::to_string(vertexCount) +
        ",\"indexOffset\":" + std::to_string(indexOffset) + ",\"triangleCount\":" + std::to_string(triangleCount) + ",\"bbox\":[";
    for (int i = 0; i < 6; i++) entry += (i ? "," : "") + jsonNumber(bounds[i]);
    return entry + "]}";
}

void throwJava(JNIEnv* env, const char* type, const std::string& message) {
    if (env->ExceptionCheck()) return;
    jclass failure = env->FindClass(type);
    if (failure != nullptr) env->ThrowNew(failure, message.c_str());
}

std::string occtMessage(const Standard_Failure& failure) {
    const char* text = failure.GetMessageString();
    return std::string("Open CASCADE-fout: ") + (text != nullptr && *text ? text : failure.DynamicType()->Name());
}

// Runs a JNI body, turning C++ and OCCT failures into the given Java exception type.
template <typename Body>
void guarded(JNIEnv* env, const char* type, Body body) {
    try {
        body();
    } catch (const JavaPending&) {
    } catch (const Standard_Failure& failure) {
        throwJava(env, type, occtMessage(failure));
    } catch (const std::exception& failure) {
        throwJava(env, type, failure.what());
    } catch (...) {
        throwJava(env, type, "Onbekende fout in de CAD-engine.");
    }
}

std::string readWholeFile(const std::string& path) {
    std::ifstream in(path, std::ios::binary);
    if (!in) throw std::runtime_error("Bestand kan niet worden gelezen: " + path);
    return std::string(std::istreambuf_iterator<char>(in), std::istreambuf_iterator<char>());
}

long long fileSize(const std::string& path) {
    std::ifstream in(path, std::ios::binary | std::ios::ate);
    return in ? (long long)in.tellg() : -1;
}

bool keywordChar(char c) {
    return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-';
}

// Skips a Part 21 string ('..' with '' as escaped quote) or comment starting at i; returns the
// position after it, or i when none starts there.
size_t skipStringOrComment(const std::string& text, size_t i) {
    if (text[i] == '\'') {
        for (size_t j = i + 1; j < text.size(); j++) {
            if (text[j] != '\'') continue;
            if (j + 1 < text.size() && text[j + 1] == '\'') { j++; continue; }
            return j + 1;
        }
        return text.size();
    }
    if (text.compare(i, 2, "/*") == 0) {
        const size_t end = text.find("*/", i + 2);
        return end == std::string::npos ? text.size() : end + 2;
    }
    return i;
}

// Lists the DATA section's entity instances as "#<id>\t<byte offset>\t<length>\t<TYPE>" lines; a
// complex instance "#5=(A()B());" is listed under its first type.
size_t indexPart21(const std::string& text, std::string& index) {
    size_t i = 0, count = 0;
    bool inData = false;
    while (i < text.size()) {
        const size_t skipped = skipStringOrComment(text, i);
        if (skipped != i) { i = skipped; continue; }
        const char c = text[i];
        if (!inData) {
            if (text.compare(i, 4, "DATA") == 0 && (i == 0 || !keywordChar(text[i - 1]))) {
                size_t j = i + 4;
                while (j < text.size() && std::isspace((unsigned char)text[j])) j++;
                if (j < text.size() && (text[j] == ';' || text[j] == '(')) inData = true;
                i = j;
                continue;
            }
            i++;
            continue;
        }
        if (text.compare(i, 6, "ENDSEC") == 0) { inData = false; i += 6; continue; }
        if (c != '#') { i++; continue; }
        const size_t start = i;
        size_t j = i + 1;
        while (j < text.size() && std::isdigit((unsigned char)text[j])) j++;
        const std::string id = text.substr(start, j - start);
        while (j < text.size() && std::isspace((unsigned char)text[j])) j++;
        if (id.size() < 2 || j >= text.size() || text[j] != '=') { i = j; continue; }
        j++;
        while (j < text.size() && (std::isspace((unsigned char)text[j]) || text[j] == '(')) j++;
        const size_t typeStart = j;
        while (j < text.size() && keywordChar(text[j])) j++;
        const std::string type = text.substr(typeStart, j - typeStart);
        while (j < text.size() && text[j] != ';') {
            const size_t after = skipStringOrComment(text, j);
            j = after != j ? after : j + 1;
        }
        if (j >= text.size()) throw std::runtime_error("Part 21-entiteit " + id + " is niet afgesloten.");
        index += id + "\t" + std::to_string(start) + "\t" + std::to_string(j + 1 - start) + "\t" + type + "\n";
        count++;
        i = j + 1;
    }
    return count;
}

}  // namespace

extern "C" JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM*, void*) {
    // OCCT's translators print to stdout through the default messenger's printers.
    Message::DefaultMessenger()->RemovePrinters(STANDARD_TYPE(Message_PrinterOStream));
    return JNI_VERSION_1_6;
}

extern "C" JNIEXPORT void JNICALL
Java_nl_taldaria_cadviewer_CadConversionService_convertStepNative(JNIEnv* env, jobject self, jstring jsource,
        jstring joutput, jstring jtitle, jboolean geometryOnly) {
    guarded(env, "java/lang/IllegalStateException", [&]() {
        const Progress progress(env, self);
        const std::string source = utf8(env, jsource), output = utf8(env, joutput), title = utf8(env, jtitle);
        progress(5, "STEP-bron controleren (SHA-256)");
        const std::string hash = fileSha256(source);
        progress(10, geometryOnly ? "STEP-geometrie lezen" : "STEP-structuur en onderdeelnamen lezen");
        const std::vector<SolidEntry> solids = readStepSolids(source, !geometryOnly);
        progress(30, std::to_string(solids.size()) + " solids gevonden");
        std::string mesh, entries;
        for (size_t i = 0; i < solids.size(); i++) {
            progress(30 + int(60 * i / solids.size()),
                     "Solid " + std::to_string(i + 1) + " van " + std::to_string(solids.size()) + " meshen");
            entries += (i ? "," : "") + meshSolid(i, solids[i], mesh);
        }
        progress(92, "Model opslaan");
        const std::string metadata = "{\"format\":\"JACD1\",\"sourceHash\":\"" + hash + "\",\"title\":" + jsonString(title) +
            ",\"units\":\"mm\",\"solidCount\":" + std::to_string(solids.size()) + ",\"meshBytes\":" + std::to_string(mesh.size()) +
            ",\"solids\":[" + entries + "]}";
        writeJacad(output, metadata, mesh);
        progress(100, "CAD-geometrie opgeslagen");
    });
}

extern "C" JNIEXPORT void JNICALL
Java_nl_taldaria_cadviewer_CollisionScanService_collisionCancelNative(JNIEnv*, jobject) {
    collisionCancel.store(true);
}

extern "C" JNIEXPORT void JNICALL
Java_nl_taldaria_cadviewer_CollisionScanService_collisionScanNative(JNIEnv* env, jobject self, jstring jsource,
        jstring joutput, jstring jname, jstring jhash, jint maxPairs, jint maxSeconds, jdouble minVolume,
        jintArray includedSolids, jint startPair) {
    collisionCancel.store(false);
    const auto started = std::chrono::steady_clock::now();
    guarded(env, "java/lang/IllegalStateException", [&]() {
        const Progress progress(env, self);
        const std::string source = utf8(env, jsource), output = utf8(env, joutput);
        const std::string name = utf8(env, jname), hash = utf8(env, jhash);
        progress(-1, "STEP-bron lezen");
        const std::vector<SolidEntry> solids = readStepSolids(source, true);
        // The scanned solids: all, or the included ones in their given order, without invalid
        // entries and duplicates.
        std::vector<int> scanned;
        if (includedSolids == nullptr) {
            for (size_t i = 0; i < solids.size(); i++) scanned.push_back(int(i));
        } else {
            const jsize length = env->GetArrayLength(includedSolids);
            std::vector<jint> values(size_t(length) + 1);
            env->GetIntArrayRegion(includedSolids, 0, length, values.data());
            if (env->ExceptionCheck()) throw JavaPending();
            std::set<int> seen;
            for (jsize i = 0; i < length; i++)
                if (values[i] >= 0 && size_t(values[i]) < solids.size() && seen.insert(values[i]).second) scanned.push_back(values[i]);
        }
        progress(-1, "Begrenzingsvakken van " + std::to_string(scanned.size()) + " solids bepalen");
        std::vector<Bnd_Box> boxes(scanned.size());
        for (size_t i = 0; i < scanned.size(); i++) BRepBndLib::Add(solids[size_t(scanned[i])].shape, boxes[i], false);
        const long long total = (long long)scanned.size() * ((long long)scanned.size() - 1) / 2;
        const long long first = std::max<long long>(0, std::min<long long>(startPair, total));
        long long pair = 0, checked = 0;
        std::string collisions;
        // Pairs (i<j over the scanned list) in lexicographic order; pair numbers before the start
        // are passed over.
        for (size_t a = 0; a < scanned.size(); a++) {
            for (size_t b = a + 1; b < scanned.size(); b++, pair++) {
                if (pair < first) continue;
                if (checked >= maxPairs || collisionCancel.load() ||
                    std::chrono::steady_clock::now() - started >= std::chrono::seconds(maxSeconds)) goto done;
                progress(int(100 * pair / total), "Exacte botsingscontrole paar " + std::to_string(pair + 1) + " van " + std::to_string(total));
                checked++;
                if (boxes[a].IsOut(boxes[b])) continue;
                const SolidEntry& left = solids[size_t(scanned[a])];
                const SolidEntry& right = solids[size_t(scanned[b])];
                double volume = 0;
                BRepAlgoAPI_Common common(left.shape, right.shape);
                if (common.IsDone() && !common.HasErrors()) {
                    GProp_GProps properties;
                    BRepGProp::VolumeProperties(common.Shape(), properties);
                    volume = std::fabs(properties.Mass());
                }
                if (volume >= minVolume) {
                    collisions += std::string(collisions.empty() ? "" : ",") + "{\"a\":" + std::to_string(scanned[a]) +
                        ",\"aName\":" + jsonString(left.name) + ",\"b\":" + std::to_string(scanned[b]) +
                        ",\"bName\":" + jsonString(right.name) + ",\"volume\":" + jsonNumber(volume) + "}";
                }
            }
        }
    done:
        const long long next = first + checked;
        progress(100, "Resultaat opslaan");
        const std::string metadata = "{\"format\":\"JACD1\",\"kind\":\"collision\",\"sourceHash\":" + jsonString(hash) +
            ",\"title\":" + jsonString(name) + ",\"scanPartial\":" + (next < total ? "true" : "false") +
            ",\"nextIndex\":" + std::to_string(next) + ",\"pairsChecked\":" + std::to_string(checked) +
            ",\"pairsTotal\":" + std::to_string(total) + ",\"solidCount\":" + std::to_string(solids.size()) +
            ",\"collisions\":[" + collisions + "],\"meshBytes\":0}";
        writeJacad(output, metadata, "");
    });
}

extern "C" JNIEXPORT jstring JNICALL
Java_nl_taldaria_cadviewer_RivlyxLargeModelEngine_nativeIndexProof(JNIEnv* env, jclass, jstring jsource,
        jstring jindex, jstring jpreview) {
    jstring result = nullptr;
    guarded(env, "java/io/IOException", [&]() {
        const std::string source = utf8(env, jsource), indexPath = utf8(env, jindex), previewPath = utf8(env, jpreview);
        const std::string text = readWholeFile(source);
        std::string index;
        const size_t entities = indexPart21(text, index);
        if (entities == 0) throw std::runtime_error("Geen DATA-entiteiten in het STEP-bestand.");
        {
            std::ofstream out(indexPath, std::ios::binary | std::ios::trunc);
            out << index;
            if (!out.flush()) throw std::runtime_error("Index kan niet worden geschreven: " + indexPath);
        }
        const std::vector<SolidEntry> solids = readStepSolids(source, false);
        {
            std::lock_guard<std::mutex> guard(occtLock);
            STEPControl_Writer writer;
            if (writer.Transfer(solids.front().shape, STEPControl_AsIs) != IFSelect_RetDone ||
                writer.Write(previewPath.c_str()) != IFSelect_RetDone)
                throw std::runtime_error("Voorbeeld-STEP kan niet worden geschreven: " + previewPath);
        }
        const std::string json = "{\"entities\":" + std::to_string(entities) + ",\"solids\":" + std::to_string(solids.size()) +
            ",\"indexBytes\":" + std::to_string(fileSize(indexPath)) + ",\"previewBytes\":" + std::to_string(fileSize(previewPath)) + "}";
        result = env->NewStringUTF(json.c_str());
    });
    return result;
}
