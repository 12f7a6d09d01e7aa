#!/usr/bin/env python3
"""Compute the fixpoint list of files left out of the build and write it into README.md.

Usage: python3 build/leftout.py [WORKTREE] [--keep-auto] [--dry-run]

WORKTREE (default: the current directory) holds pom.xml, README.md, src/main/java and stubs/java.

It runs `mvn -o -q generate-sources` once (sources copy, AAR unpacking, aapt R) and asks Maven for
the compile class path, then compiles with kotlinc (the kotlin-compiler 1.9.22 jar from ~/.m2) and
javac directly, with the same class path as the Maven build:
  - every file of src/main/java and stubs/java not on the list is compiled;
  - each file with a Kotlin or Java error is added to the list; repeat until both compile;
  - a last javac run with class generation confirms, then `mvn -o -q compile` checks the result
    (skip it with --no-mvn).
Entries of the README section whose reason is one of this script's own ("does not compile yet: ...",
"not a compilation unit ...") are recomputed from scratch; entries with any other (hand-written)
reason stay on the list as they are. With --keep-auto the current auto entries are kept as a start
(faster, but then the list cannot shrink). Files whose names are not valid Java unit names (the
numbered pieces such as HttpApi.2.java) are listed without compiling.
"""
import os
import re
import shutil
import subprocess
import sys
import glob
import time

SECTION = '## Files left out of the build'
AUTO_PREFIXES = ('does not compile yet', 'not a compilation unit')
ROOTS = ('src/main/java', 'stubs/java')
IDENT = re.compile(r'^[A-Za-z_$][A-Za-z0-9_$]*$')
M2 = os.path.expanduser('~/.m2/repository')


def log(*a):
    print('[leftout %s]' % time.strftime('%H:%M:%S'), *a, flush=True)


def read_section(readme):
    """Returns (lines before section incl. header, intro lines, entries dict, lines after)."""
    if not os.path.exists(readme):
        return [], [], {}, []
    lines = open(readme, encoding='utf-8').read().split('\n')
    try:
        start = next(i for i, l in enumerate(lines) if l.strip() == SECTION)
    except StopIteration:
        return lines + [''], [], {}, []
    end = next((i for i in range(start + 1, len(lines)) if lines[i].startswith('## ')), len(lines))
    intro, entries = [], {}
    for l in lines[start + 1:end]:
        m = re.match(r'^- `([^`]+)`\s*(?:[—-]+\s*(.*))?$', l)
        if m:
            entries[m.group(1)] = (m.group(2) or '').strip()
        elif not entries:
            intro.append(l)
    while intro and not intro[-1].strip():
        intro.pop()
    return lines[:start + 1], intro, entries, lines[end:]


def write_section(readme, head, intro, entries, tail):
    body = list(intro)
    if body:
        body.append('')
    for p in sorted(entries):
        body.append('- `%s` — %s' % (p, entries[p]))
    if tail:
        body.append('')
    text = '\n'.join(head + body + tail)
    if not text.endswith('\n'):
        text += '\n'
    open(readme, 'w', encoding='utf-8').write(text)


def all_sources(wt):
    out = []
    for root in ROOTS:
        base = os.path.join(wt, root)
        for d, _, files in os.walk(base):
            for f in files:
                if f.endswith('.java') or f.endswith('.kt'):
                    out.append(os.path.relpath(os.path.join(d, f), wt))
    return sorted(out)


def bad_unit_name(path):
    stem = os.path.basename(path).rsplit('.', 1)[0]
    return not IDENT.match(stem)


def run(cmd, cwd, env=None):
    p = subprocess.run(cmd, cwd=cwd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True, env=env)
    return p.returncode, p.stdout


def classpath(wt):
    cpfile = os.path.join(wt, 'target', 'leftout-cp.txt')
    rc, out = run(['mvn', '-o', '-q', 'generate-sources', 'dependency:build-classpath',
                   '-Dmdep.outputFile=' + cpfile, '-DincludeScope=compile'], wt)
    if rc != 0:
        sys.exit('mvn generate-sources failed:\n' + out[-5000:])
    cp = [e for e in open(cpfile).read().strip().split(os.pathsep) if e and not e.endswith('.aar')]
    return [os.path.join(wt, 'target', 'aar-classes')] + cp


def kotlin_compiler_cp():
    jars = [
        'org/jetbrains/kotlin/kotlin-compiler/1.9.22/kotlin-compiler-1.9.22.jar',
        'org/jetbrains/kotlin/kotlin-stdlib/1.9.22/kotlin-stdlib-1.9.22.jar',
        'org/jetbrains/kotlin/kotlin-script-runtime/1.9.22/kotlin-script-runtime-1.9.22.jar',
    ]
    cp = [os.path.join(M2, j) for j in jars]
    cp += sorted(glob.glob(os.path.join(M2, 'org/jetbrains/kotlin/kotlin-reflect/*/kotlin-reflect-*.jar')))[-1:]
    cp += sorted(glob.glob(os.path.join(M2, 'org/jetbrains/intellij/deps/trove4j/*/trove4j-*.jar')))[-1:]
    cp += sorted(glob.glob(os.path.join(M2, 'org/jetbrains/annotations/13.0/annotations-13.0.jar')))
    for c in cp:
        if not os.path.exists(c):
            sys.exit('missing Kotlin compiler jar %s (run the Maven build once online)' % c)
    return os.pathsep.join(cp)


class Work:
    def __init__(self, wt):
        self.wt = os.path.abspath(wt)
        self.tmp = os.path.join(self.wt, 'target', 'leftout')
        self.src = os.path.join(self.tmp, 'src')
        self.kout = os.path.join(self.tmp, 'kotlin-classes')
        self.jout = os.path.join(self.tmp, 'java-classes')
        self.rdir = os.path.join(self.wt, 'target', 'generated-sources', 'r')

    def stage(self, sources, excluded):
        shutil.rmtree(self.tmp, ignore_errors=True)
        os.makedirs(self.src)
        self.back = {}
        for s in sources:
            if s in excluded:
                continue
            rel = s
            for root in ROOTS:
                if s.startswith(root + '/'):
                    rel = s[len(root) + 1:]
            dst = os.path.join(self.src, rel)
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            shutil.copy2(os.path.join(self.wt, s), dst)
            self.back[os.path.realpath(dst)] = s

    def orig(self, path):
        path = path.strip()
        if path.startswith('file://'):
            path = path[7:]
        if not os.path.isabs(path):
            path = os.path.join(self.wt, path)
        return self.back.get(os.path.realpath(path))

    def find_class_file(self, fqn):
        """Source file (original path) that declares class fqn, or None."""
        parts = fqn.split('.')
        for i in range(len(parts), 0, -1):
            base = os.path.join(self.src, *parts[:i])
            for ext in ('.java', '.kt'):
                o = self.back.get(os.path.realpath(base + ext))
                if o:
                    return o
        # Kotlin classes in files of other names
        pkg_parts = [p for p in parts if p[:1].islower()]
        cls = next((p for p in parts if p[:1].isupper()), None)
        d = os.path.join(self.src, *pkg_parts)
        if cls and os.path.isdir(d):
            for f in os.listdir(d):
                if f.endswith('.kt'):
                    t = open(os.path.join(d, f), encoding='utf-8', errors='replace').read()
                    if re.search(r'\b(class|interface|object)\s+%s\b' % re.escape(cls), t):
                        return self.back.get(os.path.realpath(os.path.join(d, f)))
        return None

    def kotlin(self, cp):
        kts = [p for p in self.back.values() if p.endswith('.kt')]
        shutil.rmtree(self.kout, ignore_errors=True)
        os.makedirs(self.kout)
        if not kts:
            return {}, True, ''
        cmd = ['java', '-Xmx6g', '-Xss8m', '-cp', kotlin_compiler_cp(), 'org.jetbrains.kotlin.cli.jvm.K2JVMCompiler',
               '-no-stdlib', '-no-reflect', '-jvm-target', '17', '-Xnullability-annotations=@android.annotation:warn', '-Xnullability-annotations=@android.support.annotation:warn', '-nowarn', '-d', self.kout,
               '-cp', os.pathsep.join(cp), self.src, self.rdir]
        rc, out = run(cmd, self.wt)
        errs = {}
        lines = out.split('\n')
        for i, l in enumerate(lines):
            m = re.match(r'^(.*?\.(?:kt|java)):(\d+):(\d+): error: (.*)$', l)
            if m:
                o = self.orig(m.group(1))
                if o:
                    errs.setdefault(o, m.group(4))
                continue
            m = re.match(r'^\s+class ([\w.$]+), unresolved supertypes: (.*)$', l)
            if m:
                o = self.find_class_file(m.group(1))
                if o:
                    errs.setdefault(o, 'unresolved supertypes: ' + m.group(2))
        return errs, rc == 0, out

    def javac(self, cp, generate):
        javas = [os.path.join(self.src, os.path.relpath(os.path.realpath(k), os.path.realpath(self.src)))
                 for k, v in self.back.items() if v.endswith('.java')]
        for d, _, files in os.walk(self.rdir):
            javas += [os.path.join(d, f) for f in files if f.endswith('.java')]
        shutil.rmtree(self.jout, ignore_errors=True)
        os.makedirs(self.jout)
        argfile = os.path.join(self.tmp, 'javac.args')
        with open(argfile, 'w') as f:
            f.write('\n'.join('"%s"' % j for j in javas))
        cmd = ['javac', '-J-Xmx6g', '-J-Xss8m', '--release', '17', '-encoding', 'UTF-8', '-nowarn',
               '-Xmaxerrs', '100000', '-Xmaxwarns', '0', '-proc:none', '-implicit:none',
               '-XDshould-stop.ifError=FLOW', '-d', self.jout,
               '-cp', os.pathsep.join([self.kout] + cp)]
        if not generate:
            cmd.append('-XDshould-stop.ifNoError=FLOW')
        cmd.append('@' + argfile)
        rc, out = run(cmd, self.wt)
        errs = {}
        lines = out.split('\n')
        for i, l in enumerate(lines):
            m = re.match(r'^(.*?\.java):(\d+): error: (.*)$', l)
            if not m:
                continue
            msg = m.group(3)
            for nxt in lines[i + 1:i + 5]:
                s = re.match(r'^\s+symbol:\s+(.*)$', nxt)
                if s:
                    msg += ' ' + re.sub(r'\s+', ' ', s.group(1))
                    break
            o = self.orig(m.group(1))
            if o:
                errs.setdefault(o, msg)
            elif os.path.realpath(m.group(1)).startswith(os.path.realpath(self.rdir)):
                sys.exit('error in generated R:\n' + l)
        return errs, rc == 0, out


def shorten(msg):
    msg = re.sub(r'\s+', ' ', msg).strip()
    msg = msg.replace('`', "'")
    return msg if len(msg) <= 140 else msg[:137] + '...'


def main():
    args = [a for a in sys.argv[1:] if not a.startswith('--')]
    flags = {a for a in sys.argv[1:] if a.startswith('--')}
    wt = os.path.abspath(args[0] if args else '.')
    readme = os.path.join(wt, 'README.md')
    head, intro, entries, tail = read_section(readme)
    if not head:
        head = ['# README', '', SECTION]
    elif head[-1].strip() != SECTION:
        head = head + [SECTION]

    sources = all_sources(wt)
    srcset = set(sources)
    hand = {p: r for p, r in entries.items() if not r.startswith(AUTO_PREFIXES) and p in srcset}
    result = dict(hand)
    for p in sources:
        if bad_unit_name(p) and p not in result:
            result[p] = 'not a compilation unit name (a numbered piece, to be merged into its class)'
    if '--keep-auto' in flags:
        for p, r in entries.items():
            if p in srcset and p not in result:
                result[p] = r

    log('class path and R (mvn -o -q generate-sources)')
    cp = classpath(wt)
    w = Work(wt)
    it = 0
    while True:
        it += 1
        w.stage(sources, result)
        log('round %d: %d files in, %d left out; kotlinc' % (it, len(w.back), len(result)))
        kerrs, kok, kout = w.kotlin(cp)
        if kerrs:
            for p, m in kerrs.items():
                result[p] = 'does not compile yet: ' + shorten(m)
            log('  kotlin errors in %d files' % len(kerrs))
            continue
        if not kok:
            sys.exit('kotlinc failed with no file to blame:\n' + kout[-8000:])
        log('  javac')
        jerrs, jok, jout = w.javac(cp, generate=False)
        if not jerrs and jok:
            log('  javac with class generation')
            jerrs, jok, jout = w.javac(cp, generate=True)
        if jerrs:
            for p, m in jerrs.items():
                result[p] = 'does not compile yet: ' + shorten(m)
            log('  java errors in %d files' % len(jerrs))
            continue
        if not jok:
            sys.exit('javac failed with no file to blame:\n' + jout[-8000:])
        break

    if '--dry-run' in flags:
        for p in sorted(result):
            print('- `%s` — %s' % (p, result[p]))
    else:
        write_section(readme, head, intro, result, tail)
        log('README.md: %d files left out of %d' % (len(result), len(sources)))
        if '--no-mvn' not in flags:
            log('checking with mvn -o -q compile')
            rc, out = run(['mvn', '-o', '-q', 'compile'], wt)
            if rc != 0:
                print(out[-8000:])
                sys.exit('mvn -o -q compile failed after the fixpoint')
            log('mvn -o -q compile passes')
    shutil.rmtree(w.tmp, ignore_errors=True)


if __name__ == '__main__':
    main()
