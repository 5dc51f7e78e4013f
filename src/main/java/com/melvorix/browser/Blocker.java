package com.melvorix.browser;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import y1.b_2;

public final class Blocker {
  private final HashSet<String> allHosts = new HashSet<>();
  private final HashSet<String> thirdPartyHosts = new HashSet<>();
  private final HashSet<String> exceptionHosts = new HashSet<>();
  private final ArrayList<String> subdomains = new ArrayList<>();
  private final ArrayList<String> thirdPartySubdomains = new ArrayList<>();
  // host -> its path-scoped rules
  private final HashMap<String, ArrayList<String>> hostPathRules = new HashMap<>();
  // labels after which a site is made of three host parts instead of two
  private final HashSet<String> secondLevelLabels;
  private final int count;

  public Blocker(Context ctx) {
    b2.f.e("ctx", ctx);
    String[] labels = {"", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", ""};
    HashSet<String> set = new HashSet<>(v1.q.F(25));
    for (int i = 0; i < 25; i++) {
      set.add(labels[i]);
    }
    secondLevelLabels = set;
    readLines(ctx, "hosts.txt", h -> { allHosts.add((String) h); return u1.e_2.a; });
    readLines(ctx, "hostsTP.txt", h -> { thirdPartyHosts.add((String) h); return u1.e_2.a; });
    readLines(ctx, "except.txt", h -> { exceptionHosts.add((String) h); return u1.e_2.a; });
    readLines(ctx, "subs.txt", h -> { subdomains.add((String) h); return u1.e_2.a; });
    readLines(ctx, "subsTP.txt", h -> { thirdPartySubdomains.add((String) h); return u1.e_2.a; });
    readLines(ctx, "hostpaths.txt", raw -> {
      String line = (String) raw;
      int tab = f2.f.a0(line, '\t', 0, 6);
      if (tab <= 0) return u1.e_2.a;
      // lookup host -> map, compute: if null -> new list, put in map ->
      String key = line.substring(0, tab);
      ArrayList existing = hostPathRules.get(key);
      ArrayList paths = existing != null ? existing : new ArrayList<String>();
      if (existing == null) hostPathRules.put(key, paths);

      paths.add(line.substring(tab + 1));
      return u1.e_2.a;
    });
    count = allHosts.size() + thirdPartyHosts.size();
  }

  private static void readLines(Context ctx, String name, a2.l_2 each) {
    try {
      InputStream open = ctx.getAssets().open("" + name);
      b2.f.d("open(...)", open);
      Charset charset = f2.a_2.a;
      InputStreamReader inputStreamReader = new InputStreamReader(open, charset);
      int i = 8192;
      BufferedReader bufferedReader = new BufferedReader(inputStreamReader, i);
      //try block
      try {
        b_2 br = new b_2(bufferedReader);
        e2.a_2 aSequence2 = new e2.a_2(br);
        Iterator it = aSequence2.iterator();

        while (it.hasNext()) {
          Object next = it.next();
          String str = (String) next;
          if (str.length() > 0) {
            each.a(str);
          }
        }
      } catch (Throwable th) {
        //catch block
        n.a_2.h(bufferedReader, th);
        throw th;
      }
      bufferedReader.close();
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public final boolean check(String url, String ref) {
    b2.f.e("url", url);
    String host = this.hostOf(url);
    if (host.length() == 0) return false;
    boolean party =
            ref != null && ref.length() != 0 &&
                    !b2.f.a(this.site(host), this.site(ref));
    List hostParts = f2.f.e0(host, new char[]{});
    int pathFrom = f2.f.a0(url, '/', f2.f.Z(url, "://", 0, 6) + 3, 4);
    String path = pathFrom >= 0 ? url.substring(pathFrom) : "/";
    for (int i = 0; i < hostParts.size() - 1; ++i) {
      String parent = v1.f.G(hostParts.subList(i, hostParts.size()), ".", (String) null, 62);
      if (exceptionHosts.contains(parent)) return false;
      if (allHosts.contains(parent)) return true;
      if (party && thirdPartyHosts.contains(parent)) return true;

      ArrayList<String> rules = hostPathRules.get(parent);

      if (rules != null) {
        Iterator iter = rules.iterator();
        b2.f.d("iterator(...)", iter);
        while (iter.hasNext()) {
          Object o = iter.next();
          String rule = (String) o;
          b2.f.d("next(...)", rule);
          if (path.startsWith(rule) || f2.f.W(path, rule)) return true;
        }
      }
    }
    String blob = host.concat(path).toLowerCase(Locale.ROOT);
    // first-party urls only match the longer substring rules
    for (String sub : subdomains) {
      if ((party || sub.length() > 12) && f2.f.W(blob, sub)) return true;
    }
    // the subsTP.txt list is only consulted on for third party urls
    if (party) {
      Iterator iterator = thirdPartySubdomains.iterator();
      b2.f.d("iterator(...)", iterator);
      while (iterator.hasNext()) {
        Object next = iterator.next();
        String sub2 = (String) next;
        b2.f.d("next(...)", sub2);
        if (f2.f.W(blob, sub2)) return true;
      }
    }
    return false;
  }

  public final String hostOf(String url) {
    b2.f.e("url", url);
    int findZ = f2.f.Z(url, "://", 0, 6);
    if (findZ < 0) return "";
    int start = findZ + 3;
    int end = start;
    while (end < url.length() && url.charAt(end) != '/' && url.charAt(end) != '?' && url.charAt(end) != '#') {
      ++end;
    }
    String auth = url.substring(start, end);
    b2.f.d("substring(...)", auth);
    int user = f2.f.b0(auth, '@');
    if (user >= 0) {
      ++user;
      auth = auth.substring(user);
      b2.f.d("substring(...)", auth);
    }
    int port = f2.f.b0(auth, ':');
    if (port > 0 && !auth.endsWith("]")) {
      auth = auth.substring(0, port);
      b2.f.d("substring(...)", auth);
    }
    String lower = auth.toLowerCase(Locale.ROOT);
    b2.f.d("toLowerCase(...)", lower);
    return lower;
  }

  public final String site(String host) {
    b2.f.e("", host);
    List parts = f2.f.e0(host, new char[]{});
    if (parts.size() <= 2) {
      return host;
    }
    String guess = v1.f.G(v1.f.I(parts, 2), ".", (String) null, 62);
    if (secondLevelLabels.contains(guess)) {
      guess = v1.f.G(v1.f.I(parts, 3), ".", (String) null, 62);
    }
    return guess;
  }

  public final int getCount() {
    return this.count;
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
