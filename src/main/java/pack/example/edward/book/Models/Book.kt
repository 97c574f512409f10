/*
 * Models one book or song entry stored in Realm, built from a Firebase snapshot, from a Gson
 * object, or from local values, and turned back into maps for writing. Every constructor parameter
 * has a default, which gives Realm the no-argument constructor it needs; the secondary
 * constructors start from it and overwrite fields. Keys names the map fields, and getDict writes
 * text under "content", the same key both parsers read.
 */
package pack.example.edward.book.Models

import com.google.firebase.database.DataSnapshot
import com.google.gson.JsonObject

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

open class Book( id: String = "", number: Int = 1, title: String = "", volume: String = "", text: String = "", gen: String = "Cântări diverse",audioURL: String = "" , typeBook: String = "", tonality: Int = 0, customTonality: Int = 0): RealmObject() {

    /**
     * Realm primary key; the snapshot and local constructors leave it empty.
     */
    @PrimaryKey
    var id: String = id
    var number: Int = number
    var title: String = title
    var volume: String = volume
    var text: String = text
    var gen: String = gen
    var audioURL: String = audioURL
    @Required
    var typeBook: String = typeBook
    var tonality: Int = tonality
    var customTonality: Int = customTonality

    constructor(child: DataSnapshot , typeBook: String) : this() {
        val titleChild = child.child("title")
        val numberChild = child.child("number")
        val textChild = child.child("content")
        val audioChild = child.child("audio")
        val genChild = child.child("gen")
        val tonalityChild = child.child("tonality")

        this.typeBook = typeBook
        // Tonality outside 1..32 (or missing) falls back to 32
        if (tonalityChild.exists()){
                // A non-numeric value throws NumberFormatException rather than falling back.
                val tonality: Int = tonalityChild.value!!.toString().toInt()
                this.tonality = if (tonality > 0 && tonality <=32) tonality else 32
        }else{
                this.tonality = 32
        }

        this.audioURL = if (audioChild.exists()) audioChild.value!!.toString() else ""
        // A missing number becomes 0 here, while the JSON constructor keeps the default 1.
        this.number = if (numberChild.exists()) numberChild.value!!.toString().toInt() else 0
        // Missing title and content get placeholder text instead of staying empty.
        this.title = if (titleChild.exists()) titleChild.value!!.toString() else "Nu exista titlu"
        this.text = if (textChild.exists()) textChild.value!!.toString() else "Nu exista conținut"
        this.gen = if (genChild.exists()) genChild.value!!.toString() else "Cântări diverse"
    }

    constructor(json: JsonObject,typeBook: String) : this() {
        this.typeBook = typeBook
        // Without a tonality key the field stays 0, unlike the snapshot path, which gives 32; a
        // value of 40 becomes 32 and 7 stays 7.
        if (json.get("tonality") != null){
            val tonality = json.get("tonality").asInt
            this.tonality =  if ( 1 <= tonality && 32 >= tonality) tonality else 32
        }
        this.id = if (json.get("id") != null) json.get("id").asString else  ""
        // Absent keys keep the primary constructor defaults, such as gen "Cântări diverse"; volume
        // and customTonality are never read, so they stay at their defaults even for maps from
        // getDict.
        if (json.get("audioURL") != null) this.audioURL = json.get("audioURL").asString
        if (json.get("number") != null)  this.number = json.get("number").asInt
        if (json.get("title") != null) this.title = json.get("title").asString
        if (json.get("content") != null) this.text = json.get("content").asString
        if (json.get("gen") != null) this.gen = json.get("gen").asString
    }

    /**
     * Local entry: the id stays empty and tonality stays 0, with only the custom tonality set.
     */
    constructor( number: Int,title: String , text: String, typeBook: String, customTonality: Int) : this() {
        this.number = number
        this.title  = title
        this.text   = text
        this.gen    = ""
        this.volume = ""
        this.audioURL = ""
        this.typeBook = typeBook
        this.customTonality = customTonality
    }

    object Keys {
        const val number = "number"
        const val title = "title"
        const val text = "content"
        const val gen = "gen"
        const val audioURL = "audioURL"
        const val typeBook = "typeBook"
        const val tonality = "tonality"
        const val id = "id"
        const val customTonality = "customTonality"
        const val volume = "volume"
    }

    fun getDict(): HashMap<String, Any> {
        val result = hashMapOf<String, Any>()
        result.put(Keys.number, this.number)
        result.put(Keys.title, this.title)
        result.put(Keys.text, this.text)
        result.put(Keys.gen, this.gen)
        result.put(Keys.audioURL, this.audioURL)
        result.put(Keys.typeBook, this.typeBook)
        result.put(Keys.tonality, this.tonality)
        result.put(Keys.customTonality, this.customTonality)
        result.put(Keys.volume, this.volume)
        result.put(Keys.id, this.id)
        return result
    }

    /**
     * Only the id is written, so a favorite refers to a book rather than copying it.
     */
    fun getDictForFavorite(): HashMap<String, Any> {
        val result = hashMapOf<String, Any>()
        result.put(Keys.id, this.id)
        return result
    }


}
