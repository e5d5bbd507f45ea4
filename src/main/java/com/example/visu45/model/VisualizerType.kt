/*
 * Lists the visualizer styles, each with a display name (some with an emoji) and a longer Turkish
 * description.
 */
package com.example.visu45.model

enum class VisualizerType(val displayName: String, val description: String) {
    /**
     * Counts written inside descriptions, such as ray or FFT sizes, are only text. The enum itself
     * stores no bar count, FFT size or other drawing parameter.
     */
    SENSEYS_RING("🌀 Ritim Halkası", "Nova's 48 simetrik ışınlı, bas-duyarlı neon ritim halkası"),
    SYMMETRIC_WAVE("🌊 Simetrik Dalga", "Merkezden dışa açılan uzun boylu bas-duyarlı spektrum dalgası"),
    CIRCULAR_SPECTRUM("Dairesel Spektrum", "Merkez etrafında ritmik frekans barları"),
    PULSING_RING("Nabız Halkası", "Basa göre genişleyip daralan çift katmanlı neon halka"),
    WAVEFORM("Dalga Formu", "Akıcı yüksek genlikli çift katmanlı ses dalgası"),
    LINEAR_BARS("Frekans Çubukları", "Alt kısımda 2048-FFT yüksek çözünürlüklü ekolayzer barları"),
    NEON_ORBIT("Neon Yörünge", "Ritimle dönen ve bas vuruşlarıyla sıçrayan parçacıklar")
}
