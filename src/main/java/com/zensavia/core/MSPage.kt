/*
 * Holds one content page as flat string fields: headline, body and two button texts with their
 * actions, layout and asset settings for a single and a double template, eight app links,
 * availability and legal text, and headline, body, button and legal translations for four locales.
 * Instances are filled by Firebase's reflective mapper or by kotlinx serialization, and toMap
 * turns one back into a name-keyed map for writing. Keys in that map must match the property
 * names, so a new field needs an entry in both places.
 */
package com.zensavia.core

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@com.google.firebase.database.IgnoreExtraProperties
@Keep
@Serializable
data class MSPage(
    var app: String="",
    var contentCode: String="",
    var headlineText: String="",

    var bodyText: String?="",
    var button1Text: String?="",
    var button2Text: String?="",
    var template: String="",
    var contentPositionDouble: String?="",
    var textAlignmentDouble: String?="",
    var contentPositionSingle: String?="",
    var textAlignmentSingle: String?="",
    var background: String?="",
    var assetDoubleLink: String?="",
    var assetSingleLink: String?="",
    var loopVideo: String?="",

    var button1Action: String?="",
    var button2Action: String?="",

    var app1Link: String?="",
    var app2Link: String?="",
    var app3Link: String?="",
    var app4Link: String?="",
    var app5Link: String?="",
    var app6Link: String?="",
    var app7Link: String?="",
    var app8Link: String?="",

    var availability: String?="",
    var legalText: String?="",

    var headlineTextFrFr: String?="",
    var bodyTextFrFr: String?="",
    var button1TextFrFr: String?="",
    var button2TextFrFr: String?="",
    var legalTextFrFr: String?="",

    var headlineTextFrCa: String?="",
    var bodyTextFrCa: String?="",
    var button1TextFrCa: String?="",
    var button2TextFrCa: String?="",
    var legalTextFrCa: String?="",

    var headlineTextDeDe: String?="",
    var bodyTextDeDe: String?="",
    var button1TextDeDe: String?="",
    var button2TextDeDe: String?="",
    var legalTextDeDe: String?="",

    var headlineTextJaJp: String?="",
    var bodyTextJaJp: String?="",
    var button1TextJaJp: String?="",
    var button2TextJaJp: String?="",
    var legalTextJaJp: String?=""

    ){
    companion object{

    }
    // Exclude keeps Firebase's mapper from treating this method as a property. Each entry copies a
    // field under a key spelled exactly as that field is named, so the map can be written to the
    // same node layout the mapper reads. mapOf keeps entries in the order listed. Null fields stay
    // in the map as null values rather than being dropped. For example, a page whose bodyTextDeDe
    // is null yields the entry "bodyTextDeDe" to null, and writing that map to Realtime Database
    // removes that child from the node.
    @com.google.firebase.database.Exclude
    fun toMap(): Map<String, Any?> = mapOf(
        "app"                   to app              ,
        "contentCode"           to contentCode      ,
        "headlineText"          to headlineText     ,

        "bodyText"              to bodyText         ,
        "button1Text"           to button1Text      ,
        "button2Text"           to button2Text      ,
        "template"              to template         ,
        "contentPositionDouble" to contentPositionDouble ,
        "textAlignmentDouble"   to textAlignmentDouble ,
        "contentPositionSingle" to contentPositionSingle ,
        "textAlignmentSingle"   to textAlignmentSingle ,
        "background"            to background       ,
        "assetDoubleLink"       to assetDoubleLink  ,
        "assetSingleLink"       to assetSingleLink  ,
        "loopVideo"             to loopVideo        ,
        "button1Action"         to button1Action    ,
        "button2Action"         to button2Action     ,

        "app1Link"              to app1Link     ,
        "app2Link"              to app2Link     ,
        "app3Link"              to app3Link     ,
        "app4Link"              to app4Link     ,
        "app5Link"              to app5Link     ,
        "app6Link"              to app6Link     ,
        "app7Link"              to app7Link     ,
        "app8Link"              to app8Link     ,

        "availability"          to availability,
        "legalText"             to legalText,

        "headlineTextFrFr"          to headlineTextFrFr,
        "bodyTextFrFr"              to bodyTextFrFr,
        "button1TextFrFr"           to button1TextFrFr,
        "button2TextFrFr"           to button2TextFrFr,
        "legalTextFrFr"             to legalTextFrFr,

        "headlineTextFrCa"          to headlineTextFrCa,
        "bodyTextFrCa"              to bodyTextFrCa,
        "button1TextFrCa"           to button1TextFrCa,
        "button2TextFrCa"           to button2TextFrCa,
        "legalTextFrCa"             to legalTextFrCa,

        "headlineTextDeDe"          to headlineTextDeDe,
        "bodyTextDeDe"              to bodyTextDeDe,
        "button1TextDeDe"           to button1TextDeDe,
        "button2TextDeDe"           to button2TextDeDe,
        "legalTextDeDe"             to legalTextDeDe,

        "headlineTextJaJp"          to headlineTextJaJp,
        "bodyTextJaJp"              to bodyTextJaJp,
        "button1TextJaJp"           to button1TextJaJp,
        "button2TextJaJp"           to button2TextJaJp,
        "legalTextJaJp"             to legalTextJaJp
    )


}
