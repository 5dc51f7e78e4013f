/*
 * Decides whether a request URL should be blocked, using rule lists read from app assets when the
 * object is built. The constructor streams six asset files line by line through readLines, filling
 * host sets, substring lists and a host-to-path-rule map. check extracts the host with hostOf and
 * works out whether the request is third-party by comparing site() of the host and of the
 * referrer. It then tests the host and its parent domains, then the substring lists, and the first
 * match decides.
 */
package com.melvorix.browser;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class Blocker {
  private final HashSet<String> allHosts = new HashSet<>();
  private final HashSet<String> thirdPartyHosts = new HashSet<>();
  private final HashSet<String> exceptionHosts = new HashSet<>();
  private final ArrayList<String> substrings = new ArrayList<>();
  private final ArrayList<String> thirdPartySubstrings = new ArrayList<>();
  // host -> its path-scoped rules
  private final HashMap<String, ArrayList<String>> hostPathRules = new HashMap<>();
  // labels after which a site is made of three host parts instead of two
  private final HashSet<String> secondLevelLabels;
  /**
   * Taken once, after all six lists have loaded; a host present in both host sets adds two.
   */
  private final int count;

  public Blocker(Context ctx) {
    Intrinsics.checkNotNullParameter(ctx, "ctx");
    String[] labels = {"", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", ""};
    // The loop bound is fixed at 25 and must match the length of labels.
    HashSet<String> set = new HashSet<>(25);
    for (int i = 0; i < 25; i++) {
      set.add(labels[i]);
    }
    secondLevelLabels = set;
    // Lists load in this fixed order. An unreadable asset makes readLines rethrow, so the
    // constructor fails and no partly loaded Blocker is returned.
    readLines(ctx, "hosts.txt", new BlockerFunction(this, 0));
    readLines(ctx, "hostsTP.txt", new BlockerFunction(this, 1));
    readLines(ctx, "except.txt", new BlockerFunction(this, 2));
    readLines(ctx, "subs.txt", new BlockerFunction(this, 3));
    readLines(ctx, "subsTP.txt", new BlockerFunction(this, 4));
    readLines(ctx, "hostpaths.txt", new BlockerFunction(this, 5));
    count = allHosts.size() + thirdPartyHosts.size();
  }

  /**
   * Each static adder takes the Blocker explicitly and returns Unit, the shape of a Kotlin
   * Function1 line sink. Duplicates collapse in the sets but are kept in the substring lists.
   */
  public static Unit addHost(Blocker b, String h) { b.allHosts.add(h); return Unit.INSTANCE; }

  public static Unit addThirdPartyHost(Blocker b, String h) { b.thirdPartyHosts.add(h); return Unit.INSTANCE; }

  public static Unit addExceptionHost(Blocker b, String h) { b.exceptionHosts.add(h); return Unit.INSTANCE; }

  public static Unit addSubstring(Blocker b, String h) { b.substrings.add(h); return Unit.INSTANCE; }

  public static Unit addThirdPartySubstring(Blocker b, String h) { b.thirdPartySubstrings.add(h); return Unit.INSTANCE; }

  /**
   * Expects 'host<TAB>path', and a line with no tab or with the tab first (empty host) is ignored.
   * For 'example.com\t/ads/' the key is example.com and '/ads/' is appended to its list, which is
   * created on first use. Everything after the first tab, further tabs included, becomes the rule.
   */
  public static Unit addHostPathRule(Blocker b, String line) {
    int tab = line.indexOf('\t');
    if (tab <= 0) return Unit.INSTANCE;
    String key = line.substring(0, tab);
    ArrayList<String> existing = b.hostPathRules.get(key);
    ArrayList<String> paths = existing != null ? existing : new ArrayList<>();
    if (existing == null) b.hostPathRules.put(key, paths);

    paths.add(line.substring(tab + 1));
    return Unit.INSTANCE;
  }

  /**
   * Reads an asset as UTF-8 and hands each non-empty line, untrimmed, to each. The reader is
   * closed on both the normal and the failing path, and any exception, checked or not, propagates
   * through sneakyThrow.
   */
  private static void readLines(Context ctx, String name, Function1 each) {
    try {
      InputStream open = ctx.getAssets().open(name);
      InputStreamReader inputStreamReader = new InputStreamReader(open, StandardCharsets.UTF_8);
      BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
      try {
        Iterator<String> it = TextStreamsKt.lineSequence(bufferedReader).iterator();

        while (it.hasNext()) {
          String str = it.next();
          if (str.length() > 0) {
            each.invoke(str);
          }
        }
      } catch (Throwable th) {
        // closeFinally closes the reader while keeping th as the primary error, which is then
        // rethrown.
        CloseableKt.closeFinally(bufferedReader, th);
        throw th;
      }
      bufferedReader.close();
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Returns true to block. Host-level rules come first, then general substrings, then third-party
   * substrings. A null or empty ref makes the request first-party.
   */
  public final boolean check(String url, String ref) {
    Intrinsics.checkNotNullParameter(url, "url");
    String host = this.hostOf(url);
    if (host.length() == 0) return false;
    // ref is passed to site as given, without going through hostOf.
    boolean party =
            ref != null && ref.length() != 0 &&
                    !Intrinsics.areEqual(this.site(host), this.site(ref));
    List<String> hostParts = StringsKt.split(host, new char[]{'.'}, false, 0);
    // The path runs from the first '/' after the scheme and keeps any query and fragment; with no
    // such slash it is '/'. A URL without '://' never gets here, because hostOf returns empty for
    // it.
    int pathFrom = url.indexOf('/', url.indexOf("://") + 3);
    String path = pathFrom >= 0 ? url.substring(pathFrom) : "/";
    // Walks from the full host toward shorter suffixes, stopping before the last label:
    // a.ads.example.com tests a.ads.example.com, ads.example.com and example.com, but never com.
    // At each level an exception is checked before blocking, so the most specific listed name
    // wins. With ads.example.com blocked and example.com excepted, the request is blocked at the
    // second step.
    for (int i = 0; i < hostParts.size() - 1; ++i) {
      String parent = String.join(".", hostParts.subList(i, hostParts.size()));
      if (exceptionHosts.contains(parent)) return false;
      if (allHosts.contains(parent)) return true;
      if (party && thirdPartyHosts.contains(parent)) return true;

      ArrayList<String> rules = hostPathRules.get(parent);

      if (rules != null) {
        Iterator<String> iter = rules.iterator();
        while (iter.hasNext()) {
          String rule = iter.next();
          // A path rule matches anywhere in the path, query included.
          if (path.startsWith(rule) || path.contains(rule)) return true;
        }
      }
    }
    // Substring rules are compared as stored against this lower-cased text, so only lowercase
    // rules can match.
    String blob = host.concat(path).toLowerCase(Locale.ROOT);
    // first-party urls only match the longer substring rules
    for (String sub : substrings) {
      // A rule of 12 characters or fewer applies only to third-party requests; one of 13 or more
      // also applies to first-party ones.
      if ((party || sub.length() > 12) && blob.contains(sub)) return true;
    }
    // the subsTP.txt list is only consulted on for third party urls
    if (party) {
      Iterator<String> iterator = thirdPartySubstrings.iterator();
      while (iterator.hasNext()) {
        String sub = iterator.next();
        if (blob.contains(sub)) return true;
      }
    }
    return false;
  }

  public final String hostOf(String url) {
    Intrinsics.checkNotNullParameter(url, "url");
    int schemeEnd = url.indexOf("://");
    if (schemeEnd < 0) return "";
    int start = schemeEnd + 3;
    int end = start;
    while (end < url.length() && url.charAt(end) != '/' && url.charAt(end) != '?' && url.charAt(end) != '#') {
      ++end;
    }
    String auth = url.substring(start, end);
    int user = auth.lastIndexOf('@');
    if (user >= 0) {
      ++user;
      auth = auth.substring(user);
    }
    int port = auth.lastIndexOf(':');
    if (port > 0 && !auth.endsWith("]")) {
      auth = auth.substring(0, port);
    }
    return auth.toLowerCase(Locale.ROOT);
  }

  /**
   * Hosts of one or two parts come back unchanged. Otherwise the result is the last two parts, or
   * the last three when those two are in secondLevelLabels: 'a.b.c.d' gives 'c.d', or 'b.c.d' if
   * 'c.d' is listed.
   */
  public final String site(String host) {
    Intrinsics.checkNotNullParameter(host, "");
    List<String> parts = StringsKt.split(host, new char[]{'.'}, false, 0);
    if (parts.size() <= 2) {
      return host;
    }
    String guess = String.join(".", CollectionsKt.takeLast(parts, 2));
    if (secondLevelLabels.contains(guess)) {
      guess = String.join(".", CollectionsKt.takeLast(parts, 3));
    }
    return guess;
  }

  public final int getCount() {
    return this.count;
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Erasure makes this cast unchecked at runtime, so thrown leaves unchanged. The
    // RuntimeException return type only lets callers write 'throw sneakyThrow(t)'.
    throw (T) thrown;
  }
}
