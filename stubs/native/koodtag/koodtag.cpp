// Stand-in for the app's native tag library libkoodtag.so (TagLib behind JNI in the Android build),
// built for this machine over Debian's TagLib (libtag1-dev). It exports TagLibBridge's three
// external functions. Reads return TagData's JSON (a flat object), or "" when the file can't be
// read. A write takes the update as the same flat JSON (a value sets the field, null removes it, a
// missing key leaves it), an optional cover image path and a remove-cover flag, and returns "" on
// success or the reason it failed. Covers are handled per format: ID3v2 APIC (MP3, WAV, AIFF),
// FLAC pictures, Ogg Xiph pictures, MP4 covr and the APE cover art item.
#include <jni.h>
#include <unistd.h>

#include <cstdint>
#include <cctype>
#include <cstdlib>
#include <cstring>
#include <fstream>
#include <iterator>
#include <map>
#include <string>
#include <vector>

#include <aifffile.h>
#include <apefile.h>
#include <apetag.h>
#include <attachedpictureframe.h>
#include <fileref.h>
#include <flacfile.h>
#include <flacpicture.h>
#include <id3v2tag.h>
#include <mp4file.h>
#include <mp4tag.h>
#include <mpegfile.h>
#include <tfilestream.h>
#include <tpropertymap.h>
#include <wavfile.h>
#include <xiphcomment.h>

using namespace TagLib;

namespace {

// ---- JSON: a flat object of strings, integers, booleans and null ----

struct Value {
    enum Kind { Null, Str, Num, Bool } kind = Null;
    std::string text;
    long long number = 0;
};

void appendUtf8(std::string &out, unsigned code) {
    if (code < 0x80) {
        out += static_cast<char>(code);
    } else if (code < 0x800) {
        out += static_cast<char>(0xC0 | (code >> 6));
        out += static_cast<char>(0x80 | (code & 0x3F));
    } else if (code < 0x10000) {
        out += static_cast<char>(0xE0 | (code >> 12));
        out += static_cast<char>(0x80 | ((code >> 6) & 0x3F));
        out += static_cast<char>(0x80 | (code & 0x3F));
    } else {
        out += static_cast<char>(0xF0 | (code >> 18));
        out += static_cast<char>(0x80 | ((code >> 12) & 0x3F));
        out += static_cast<char>(0x80 | ((code >> 6) & 0x3F));
        out += static_cast<char>(0x80 | (code & 0x3F));
    }
}

class Parser {
public:
    explicit Parser(const std::string &s) : s_(s) {}

    // False when the text is not a flat JSON object.
    bool object(std::map<std::string, Value> &out) {
        skip();
        if (!eat('{')) return false;
        skip();
        if (eat('}')) return end();
        for (;;) {
            std::string key;
            skip();
            if (!string(key)) return false;
            skip();
            if (!eat(':')) return false;
            skip();
            if (!value(out[key])) return false;
            skip();
            if (eat('}')) return end();
            if (!eat(',')) return false;
        }
    }

private:
    const std::string &s_;
    size_t i_ = 0;

    void skip() { while (i_ < s_.size() && std::isspace(static_cast<unsigned char>(s_[i_]))) i_++; }
    bool eat(char c) { if (i_ < s_.size() && s_[i_] == c) { i_++; return true; } return false; }
    bool end() { skip(); return i_ == s_.size(); }
    bool word(const char *w) {
        std::string v(w);
        if (s_.compare(i_, v.size(), v) != 0) return false;
        i_ += v.size();
        return true;
    }

    bool hex4(unsigned &code) {
        if (i_ + 4 > s_.size()) return false;
        char *stop = nullptr;
        std::string digits = s_.substr(i_, 4);
        code = static_cast<unsigned>(std::strtoul(digits.c_str(), &stop, 16));
        if (*stop != '\0') return false;
        i_ += 4;
        return true;
    }

    bool string(std::string &out) {
        if (!eat('"')) return false;
        while (i_ < s_.size()) {
            char c = s_[i_++];
            if (c == '"') return true;
            if (c != '\\') { out += c; continue; }
            if (i_ >= s_.size()) return false;
            char e = s_[i_++];
            switch (e) {
                case '"': case '\\': case '/': out += e; break;
                case 'b': out += '\b'; break;
                case 'f': out += '\f'; break;
                case 'n': out += '\n'; break;
                case 'r': out += '\r'; break;
                case 't': out += '\t'; break;
                case 'u': {
                    unsigned code;
                    if (!hex4(code)) return false;
                    // A high surrogate joins the low one after it into one code point.
                    if (code >= 0xD800 && code < 0xDC00 && word("\\u")) {
                        unsigned low;
                        if (!hex4(low)) return false;
                        code = 0x10000 + ((code - 0xD800) << 10) + (low - 0xDC00);
                    }
                    appendUtf8(out, code);
                    break;
                }
                default: return false;
            }
        }
        return false;
    }

    bool value(Value &v) {
        if (i_ >= s_.size()) return false;
        char c = s_[i_];
        if (c == '"') { v.kind = Value::Str; return string(v.text); }
        if (word("null")) { v.kind = Value::Null; return true; }
        if (word("true")) { v.kind = Value::Bool; v.number = 1; return true; }
        if (word("false")) { v.kind = Value::Bool; v.number = 0; return true; }
        if (c == '-' || std::isdigit(static_cast<unsigned char>(c))) {
            char *stop = nullptr;
            v.kind = Value::Num;
            v.number = std::strtoll(s_.c_str() + i_, &stop, 10);
            i_ = stop - s_.c_str();
            // A fraction or exponent is read and dropped: the fields are whole numbers.
            while (i_ < s_.size() && s_[i_] != 0 && std::strchr(".eE+-0123456789", s_[i_])) i_++;
            return true;
        }
        return false;
    }
};

class Writer {
public:
    void str(const char *key, const std::string *value) {
        name(key);
        if (!value) { out_ += "null"; return; }
        out_ += '"';
        for (unsigned char c : *value) {
            if (c == '"' || c == '\\') { out_ += '\\'; out_ += static_cast<char>(c); }
            else if (c < 0x20) {
                static const char *digits = "0123456789abcdef";
                out_ += "\\u00";
                out_ += digits[c >> 4];
                out_ += digits[c & 0xF];
            } else out_ += static_cast<char>(c);
        }
        out_ += '"';
    }
    void num(const char *key, int value) {
        name(key);
        out_ += value > 0 ? std::to_string(value) : "null";
    }
    void flag(const char *key, bool value) { name(key); out_ += value ? "true" : "false"; }
    std::string done() { return out_ + "}"; }

private:
    std::string out_ = "{";
    void name(const char *key) {
        if (out_.size() > 1) out_ += ',';
        out_ += '"';
        out_ += key;
        out_ += "\":";
    }
};

// ---- Strings between Java (UTF-16) and TagLib / JSON (UTF-8) ----

String::Type nativeUtf16() {
    const uint16_t probe = 1;
    return *reinterpret_cast<const char *>(&probe) == 1 ? String::UTF16LE : String::UTF16BE;
}

std::string fromJava(JNIEnv *env, jstring s) {
    if (!s) return std::string();
    std::vector<jchar> chars(env->GetStringLength(s));
    env->GetStringRegion(s, 0, static_cast<jsize>(chars.size()), chars.data());
    ByteVector bytes(reinterpret_cast<const char *>(chars.data()), static_cast<unsigned>(chars.size() * 2));
    return String(bytes, nativeUtf16()).to8Bit(true);
}

jstring toJava(JNIEnv *env, const std::string &s) {
    ByteVector bytes = String(s, String::UTF8).data(nativeUtf16());
    std::vector<jchar> chars(bytes.size() / 2);
    if (!chars.empty()) std::copy(bytes.begin(), bytes.end(), reinterpret_cast<char *>(chars.data()));
    return env->NewString(chars.data(), static_cast<jsize>(chars.size()));
}

// ---- Tags ----

// The JSON field names and the TagLib property keys they stand for.
const char *const TEXT_FIELDS[][2] = {
    {"title", "TITLE"}, {"artist", "ARTIST"}, {"album", "ALBUM"},
    {"albumArtist", "ALBUMARTIST"}, {"genre", "GENRE"},
};
const char *const NUMBER_FIELDS[][2] = {
    {"year", "DATE"}, {"trackNo", "TRACKNUMBER"}, {"discNo", "DISCNUMBER"},
};
const char *const APE_COVER = "COVER ART (FRONT)";

enum class Cover { Query, Remove, Set };

bool id3Cover(ID3v2::Tag *tag, Cover op, const ByteVector &data, const String &mime) {
    if (!tag) return false;
    if (op == Cover::Query) return !tag->frameList("APIC").isEmpty();
    tag->removeFrames("APIC");
    if (op == Cover::Set) {
        auto *frame = new ID3v2::AttachedPictureFrame;
        frame->setType(ID3v2::AttachedPictureFrame::FrontCover);
        frame->setMimeType(mime);
        frame->setPicture(data);
        tag->addFrame(frame);
    }
    return true;
}

FLAC::Picture *flacPicture(const ByteVector &data, const String &mime) {
    auto *picture = new FLAC::Picture;
    picture->setType(FLAC::Picture::FrontCover);
    picture->setMimeType(mime);
    picture->setData(data);
    return picture;
}

// Query: whether the file holds a cover. Remove / Set: false when the format has no place for one.
bool cover(File *file, Cover op, const ByteVector &data = ByteVector(), const String &mime = String()) {
    const bool create = op == Cover::Set;
    if (auto *f = dynamic_cast<MPEG::File *>(file)) return id3Cover(f->ID3v2Tag(create), op, data, mime);
    if (auto *f = dynamic_cast<RIFF::WAV::File *>(file)) {
        return (create || f->hasID3v2Tag()) && id3Cover(f->ID3v2Tag(), op, data, mime);
    }
    if (auto *f = dynamic_cast<RIFF::AIFF::File *>(file)) {
        return (create || f->hasID3v2Tag()) && id3Cover(f->tag(), op, data, mime);
    }
    if (auto *f = dynamic_cast<FLAC::File *>(file)) {
        if (op == Cover::Query) return !f->pictureList().isEmpty();
        f->removePictures();
        if (op == Cover::Set) f->addPicture(flacPicture(data, mime));
        return true;
    }
    if (auto *tag = dynamic_cast<Ogg::XiphComment *>(file->tag())) {
        if (op == Cover::Query) return !tag->pictureList().isEmpty();
        tag->removeAllPictures();
        if (op == Cover::Set) tag->addPicture(flacPicture(data, mime));
        return true;
    }
    if (auto *f = dynamic_cast<MP4::File *>(file)) {
        MP4::Tag *tag = f->tag();
        if (!tag) return false;
        if (op == Cover::Query) return tag->contains("covr") && !tag->item("covr").toCoverArtList().isEmpty();
        tag->removeItem("covr");
        if (op == Cover::Set) {
            MP4::CoverArtList list;
            list.append(MP4::CoverArt(mime == "image/png" ? MP4::CoverArt::PNG : MP4::CoverArt::JPEG, data));
            tag->setItem("covr", list);
        }
        return true;
    }
    if (auto *f = dynamic_cast<APE::File *>(file)) {
        APE::Tag *tag = f->APETag(create);
        if (!tag) return op == Cover::Remove;
        if (op == Cover::Query) return tag->itemListMap().contains(APE_COVER);
        tag->removeItem(APE_COVER);
        // The item holds a file name, a zero byte, then the image.
        if (op == Cover::Set) tag->setData(APE_COVER, ByteVector("cover.jpg", 10) + data);
        return true;
    }
    return false;
}

// The leading number of "3/12" or "2001-05-01"; 0 when there is none.
int leadingNumber(const String &s) {
    return std::atoi(s.to8Bit(true).c_str());
}

std::string readTags(File *file) {
    if (!file || !file->isValid()) return std::string();
    const PropertyMap props = file->properties();
    Writer out;
    for (const auto &field : TEXT_FIELDS) {
        const auto it = props.find(field[1]);
        std::string text;
        if (it != props.end() && !it->second.isEmpty()) text = it->second.front().to8Bit(true);
        out.str(field[0], text.empty() ? nullptr : &text);
    }
    for (const auto &field : NUMBER_FIELDS) {
        const auto it = props.find(field[1]);
        out.num(field[0], it != props.end() && !it->second.isEmpty() ? leadingNumber(it->second.front()) : 0);
    }
    out.flag("hasArtwork", cover(file, Cover::Query));
    const auto lyrics = props.find("LYRICS");
    std::string text;
    if (lyrics != props.end() && !lyrics->second.isEmpty()) text = lyrics->second.front().to8Bit(true);
    out.str("lyrics", text.empty() ? nullptr : &text);
    return out.done();
}

std::string writeTags(const std::string &path, const std::string &json, const std::string &coverPath,
                      bool hasCoverPath, bool removeCover) {
    std::map<std::string, Value> fields;
    if (!Parser(json).object(fields)) return "tags are not a flat JSON object";
    FileRef ref(path.c_str(), false);
    File *file = ref.file();
    if (!file || !file->isValid()) return "cannot open " + path;
    if (file->readOnly()) return "file is read-only: " + path;

    PropertyMap props = file->properties();
    auto apply = [&](const char *key, const char *property, bool number) {
        const auto it = fields.find(key);
        if (it == fields.end()) return;
        const Value &v = it->second;
        std::string text = v.kind == Value::Str ? v.text : v.kind == Value::Num ? std::to_string(v.number) : "";
        if (number && v.kind == Value::Num && v.number <= 0) text.clear();
        if (text.empty()) props.erase(property);
        else props.replace(property, StringList(String(text, String::UTF8)));
    };
    for (const auto &field : TEXT_FIELDS) apply(field[0], field[1], false);
    for (const auto &field : NUMBER_FIELDS) apply(field[0], field[1], true);
    file->setProperties(props);

    if (removeCover && !cover(file, Cover::Remove)) return "this format holds no cover";
    if (hasCoverPath) {
        std::ifstream in(coverPath, std::ios::binary);
        if (!in) return "cannot read cover " + coverPath;
        const std::string bytes((std::istreambuf_iterator<char>(in)), std::istreambuf_iterator<char>());
        const ByteVector data(bytes.data(), static_cast<unsigned>(bytes.size()));
        const String mime = data.startsWith("\x89PNG") ? "image/png" : "image/jpeg";
        if (!cover(file, Cover::Set, data, mime)) return "this format holds no cover";
    }
    if (!file->save()) return "cannot save " + path;
    return std::string();
}

}  // namespace

extern "C" {

JNIEXPORT jstring JNICALL
Java_com_fenberex_kood_music_player_data_tag_TagLibBridge_readTagsFd(JNIEnv *env, jobject, jint fd) {
    // TagLib closes the descriptor it is given, so it gets its own copy of the caller's.
    const int own = dup(fd);
    if (own < 0) return toJava(env, std::string());
    FileStream stream(own, true);
    FileRef ref(&stream);
    return toJava(env, readTags(ref.file()));
}

JNIEXPORT jstring JNICALL
Java_com_fenberex_kood_music_player_data_tag_TagLibBridge_readTagsPath(JNIEnv *env, jobject, jstring path) {
    const std::string name = fromJava(env, path);
    FileRef ref(name.c_str());
    return toJava(env, readTags(ref.file()));
}

JNIEXPORT jstring JNICALL
Java_com_fenberex_kood_music_player_data_tag_TagLibBridge_writeTagsPath(
    JNIEnv *env, jobject, jstring path, jstring tagsJson, jstring coverPath, jboolean removeCover) {
    return toJava(env, writeTags(fromJava(env, path), fromJava(env, tagsJson), fromJava(env, coverPath),
                                 coverPath != nullptr, removeCover == JNI_TRUE));
}

}
