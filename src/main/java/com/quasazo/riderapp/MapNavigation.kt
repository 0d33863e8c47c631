/*
 * Decides how the WebView should treat a main-frame navigation. It returns false for anything
 * other than a recognised map link, so the WebView loads it normally. It returns true for map
 * links, which it either blocks or opens in an external app.
 */
package com.quasazo.riderapp

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Toast

fun handleMapNavigation(context: Context, view: WebView, request: WebResourceRequest): Boolean {
   if (!request.isForMainFrame) return false
   val uri = request.url
   val naverMapRequest = uri.scheme == "nmap" && (uri.host == "route" && uri.path == "/car" || uri.host == "search")
   val kakaoMapLinkRequest = uri.scheme == "https" && uri.host == "map.kakao.com" && uri.path?.startsWith("/link/") == true
   if (!naverMapRequest && !kakaoMapLinkRequest) return false
   // 앱에 내장된 페이지에서 연 지도 링크만 외부 앱으로 넘기고, 그 외에는 막는다.
   val pageHost = Uri.parse(view.url.orEmpty()).host
   // A map link from any page outside the embedded asset host is consumed without opening
   // anything.
   if (pageHost != "appassets.androidplatform.net") return true

   val intent = Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
   // Pinning the Naver package makes a missing app raise ActivityNotFoundException, which leads to
   // the store fallback. Kakao links may open in any browsable handler.
   if (naverMapRequest) intent.setPackage("com.nhn.android.nmap")
   try {
      context.startActivity(intent)
   } catch (_: ActivityNotFoundException) {
      if (naverMapRequest) {
         Toast.makeText(context, "네이버지도 앱을 설치해주세요.", Toast.LENGTH_LONG).show()
         try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.nhn.android.nmap")))
         } catch (_: ActivityNotFoundException) {
            Toast.makeText(context, "지도를 열 수 있는 앱이 없습니다.", Toast.LENGTH_LONG).show()
         }
      } else {
         Toast.makeText(context, "지도를 열 수 있는 앱이 없습니다.", Toast.LENGTH_LONG).show()
      }
   }
   // Returning true tells the WebView not to load the map URL itself.
   return true
}
