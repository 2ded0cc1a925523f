// The Android build steps that Maven lacks, run by gmavenplus in the initialize phase:
// 1. each resolved AAR is unpacked under ${build.dir}/aar and its classes.jar (and libs/*.jar) put on the
//    class path in its own scope;
// 2. aapt links src/main/res with the AARs' res/ against the framework's resources into R.java
//    (for the app, app.tracking, core and each AAR's package) and the resource APK that Robolectric loads.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def base = project.basedir
def buildDir = new File(project.build.directory)
def aarDir = new File(buildDir, 'aar')
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.extension = 'jar'
jarHandler.language = 'java'

def resDirs = []
def packages = ['app.tracking', 'core']
def artifacts = new LinkedHashSet(project.artifacts)
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarDir, "${a.groupId}-${a.artifactId}-${a.version}")
    if (!new File(dir, '.done').exists()) {
        def zip = new ZipFile(a.file)
        zip.entries().findAll { e -> !e.directory && (e.name == 'classes.jar' || e.name == 'AndroidManifest.xml' ||
                e.name.startsWith('libs/') || e.name.startsWith('res/')) }.each { e ->
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            out.bytes = zip.getInputStream(e).bytes
            if (e.name.startsWith('res/values') && e.name.endsWith('.xml')) {
                // aapt 1 knows neither aapt2's short id form nor android:lStar (API 31), which the framework lacks
                out.text = out.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .readLines().findAll { !it.contains('android:lStar') }.join('\n')
            }
        }
        zip.close()
        new File(dir, '.done').text = ''
    }
    def classes = new File(dir, 'classes.jar')
    a.file = classes.exists() ? classes : a.file
    a.artifactHandler = jarHandler
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { lib ->
        def extra = new DefaultArtifact(a.groupId, "${a.artifactId}-${lib.name - '.jar'}", a.version, a.scope, 'jar', null, jarHandler)
        extra.file = lib
        artifacts << extra
    }
    def res = new File(dir, 'res')
    def manifest = new File(dir, 'AndroidManifest.xml')
    if (res.isDirectory() && res.list().length > 0 && manifest.exists()) {
        resDirs << res
        packages << (manifest.text =~ /package="([^"]+)"/)[0][1]
    }
}
project.artifacts = artifacts

def gen = new File(buildDir, 'generated-sources/r')
gen.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--min-sdk-version', '21',
           '-M', "${base}/src/main/AndroidManifest.xml", '-S', "${base}/src/main/res"]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['-I', project.properties['framework.res'], '-J', gen.path, '--extra-packages', packages.unique().join(':'),
        '-F', new File(buildDir, 'resources.ap_').path]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) {
    throw new IllegalStateException("aapt failed: ${err}")
}
