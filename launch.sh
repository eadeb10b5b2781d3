#!/usr/bin/env bash
# Starts the Share Centre plug-in in a real Eclipse workbench on Equinox, with the host stand-in application.
#   bash launch.sh [application arguments]   the program, e.g. -frames stubs/host/sample-frames.properties
#   bash launch.sh --test                    builds, then runs the tests inside the workbench
# Without a display it runs under xvfb-run.
set -euo pipefail
top=$(cd "$(dirname "$0")" && pwd)
kind=bundles
mode=()
if [ "${1:-}" = --test ]; then
	kind=test-bundles
	mode=(--test)
	shift
fi
if [ -z "${LAUNCH_UNDER_XVFB:-}" ]; then
	if [ "$kind" = test-bundles ] || [ ! -d "$top/runtime/target/bundles" ]; then
		(cd "$top" && mvn -q -B package)
	fi
	if [ -z "${DISPLAY:-}" ]; then
		LAUNCH_UNDER_XVFB=1 exec xvfb-run -a -s "-screen 0 1280x1024x24" bash "$0" "${mode[@]}" "$@"
	fi
fi

run=$top/runtime/target/run-$kind
rm -rf "$run/configuration" "$run/batik"
mkdir -p "$run/configuration" "$run/batik"

# Jars with no bundle manifest (batik, xmlgraphics, xml-apis-ext) become the one bundle
# org.apache.batik.css that the workbench's CSS engine requires.
bundles=""
framework=""
launcher=""
for jar in "$top/runtime/target/$kind"/*.jar; do
	name=$(basename "$jar")
	manifest=$(unzip -p "$jar" META-INF/MANIFEST.MF)
	if ! grep -q '^Bundle-SymbolicName' <<< "$manifest"; then
		(cd "$run/batik" && unzip -qo "$jar" -x META-INF/MANIFEST.MF)
		continue
	fi
	case $name in
		org.eclipse.osgi-[0-9]*) framework=$jar; continue ;;
		org.eclipse.equinox.launcher-[0-9]*) launcher=$jar; continue ;;
		org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) jar="$jar@2:start" ;;
		org.eclipse.core.runtime-*) jar="$jar@start" ;;
	esac
	# As in an installed Eclipse, lazy bundles are started: they activate on first use.
	if grep -q '^Bundle-ActivationPolicy: lazy' <<< "$manifest" && [[ $jar != *@* ]]; then
		jar="$jar@start"
	fi
	bundles="$bundles,reference:file:$jar"
done
{
	echo "Manifest-Version: 1.0"
	echo "Bundle-ManifestVersion: 2"
	echo "Bundle-SymbolicName: org.apache.batik.css"
	echo "Bundle-Version: 1.17.0"
	echo "DynamicImport-Package: *"
	# one package a line: a manifest line may not be longer than 512 bytes
	echo "Export-Package: $(cd "$run/batik" && find . -name '*.class' -printf '%h\n' | sort -u |
		sed 's#^\./##; s#/#.#g; s#^org\.w3c\.css\.sac.*#&;version=1.3.0#' | sed '$!s/$/,/; 1!s/^/ /')"
} > "$run/batik.mf"
jar cfm "$run/org.apache.batik.css.jar" "$run/batik.mf" -C "$run/batik" .
bundles="$bundles,reference:file:$run/org.apache.batik.css.jar"

cat > "$run/configuration/config.ini" <<INI
osgi.bundles=${bundles#,}
osgi.bundles.defaultStartLevel=4
eclipse.application=com.tallarix.rice.dashboardsuite.host.application
org.osgi.framework.bootdelegation=sun.awt.*
INI

workspace=${SHARE_WORKSPACE:-$HOME/.sharecentre/workspace}
if [ "$kind" = test-bundles ]; then
	workspace=$run/workspace
	rm -rf "$workspace"
fi
export GDK_BACKEND=x11
# Through the launcher, as an installed Eclipse starts: it stops the framework once the application returns.
java=(java --add-exports java.desktop/sun.awt.X11=ALL-UNNAMED -Dosgi.framework="file:$framework" -jar "$launcher"
	-install "$run" -configuration "$run/configuration" -data "$workspace" -clean -consoleLog "$@")
if [ "$kind" = test-bundles ]; then
	# A workbench that closes before the runner reports has not passed.
	"${java[@]}" 2>&1 | tee "$run/test.log"
	grep -q '^[0-9]* passed, 0 failed$' "$run/test.log"
else
	exec "${java[@]}"
fi
